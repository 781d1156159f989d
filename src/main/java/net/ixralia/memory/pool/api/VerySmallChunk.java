package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Heap buffer whose max capacity equals len; an append past len is refused with an
 * {@link IllegalArgumentException} before it reaches Netty's writeBytes.
 */
public class VerySmallChunk implements IWritableChunk {

	private final ByteBuf wrapped;

	public VerySmallChunk(int len) {
		wrapped = Unpooled.buffer(len, len);
	}

	/**
	 * Heap memory is reclaimed by the garbage collector, so release does nothing and isReleased
	 * stays false.
	 */
	@Override
	public void release() {
	}

	@Override
	public boolean isReleased() {
		return false;
	}

	@Override
	public ByteBuf openBuffer() {
		// A duplicate shares the bytes but has its own indexes, so reading it leaves the chunk's
		// content and size in place.
		return wrapped.duplicate();
	}

	@Override
	public InputStream openStream(boolean autoClose) {
		return new ByteBufInputStream(openBuffer(), false);
	}

	@Override
	public int getSize() {
		return wrapped.readableBytes();
	}

	@Override
	public void append(byte[] data) {
		checkRoom(data.length);
		wrapped.writeBytes(data);
	}

	@Override
	public void append(byte[] data, int off, int len) {
		checkRoom(len);
		wrapped.writeBytes(data, off, len);
	}

	@Override
	public void append(ByteBuffer buffer) {
		checkRoom(buffer.remaining());
		wrapped.writeBytes(buffer);
	}

	private void checkRoom(int len) {
		if (len > getAvailable()) {
			throw new IllegalArgumentException("Not enough space: need " + len + ", available " + getAvailable());
		}
	}

	@Override
	public int getPosition() {
		return wrapped.writerIndex();
	}

	@Override
	public int getAvailable() {
		return wrapped.capacity() - wrapped.writerIndex();
	}

	@Override
	public OutputStream appendStream() {
		return new ByteBufOutputStream(wrapped, false);
	}

	@Override
	public void truncate() {
		// clear resets both indexes to 0 and keeps the capacity for reuse.
		wrapped.clear();
	}

	@Override
	public String toString() {
		return "SmallChunk{" + wrapped + "}";
	}

}
