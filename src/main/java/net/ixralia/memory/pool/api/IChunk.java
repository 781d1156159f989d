package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;

import java.io.InputStream;

/**
 * Read side of a chunk. Release ends its use, independently of any address that names it.
 */
public interface IChunk {
	
	public void release();
	
	public boolean isReleased();

	/**
	 * @return A ByteBuf over the chunk content
	 */
	public ByteBuf openBuffer();

	/**
	 * @param autoClose Release the underlying chunk on close
	 * @return A close-able stream
	 */
	public InputStream openStream(boolean autoClose);

	/**
	 * @return A close-able stream
	 */
	default public InputStream openStream() {
		// The default leaves the chunk alive after the stream is closed.
		return openStream(false);
	}

	/**
	 * @return number of bytesWritten in the underlying storage
	 */
	public int getSize();

	/**
	 * Read whole content in a byte array.
	 * 
	 * @return byte[] a byte array containing the underlying content, independently
	 *         from used write/chunk size.
	 */
	default public byte[] read() {
		// Copies every readable byte into a fresh array, so the result stays valid after the chunk
		// is released.
		ByteBuf buf = openBuffer();
		byte[] copy = new byte[buf.readableBytes()];
		buf.readBytes(copy);
		return copy;
	}
}
