/*
 * Tracks a read position (offset) and a write position (fill) over a caller-supplied byte array.
 * T1Protocol uses one to walk outgoing command data chunk by chunk and another to collect response
 * chunks. setBuffer or wrap must come first, since data starts null.
 */
package sasc.android.smartcardio;

final class BlockBuffer {
    byte data[];
    int offset;
    int fill;
    
    public BlockBuffer() {
    }
    
    public int available() {
        return fill - offset;
    }
    
    public int skip(int count) {
        if (count > fill - offset) { 
            return -1;
        }
        offset += count;
        return count;
    }
    
    public int append(byte[] buf, int count) {
        int res = -1;
        // Rejects the whole copy with -1 rather than writing part of it, leaving fill unchanged.
        if (count > data.length - fill) {
            res = -1;
        } else {
            System.arraycopy(buf, 0, data, fill, count);
            fill += count;
            res = count;
        }
        return res;
    }
    
    public void setBuffer(byte[] buffer) {
        data = buffer;
        offset = 0;
        fill = 0;
    }
    
    public int appendByte(int b) {
        byte[] tmp = new byte[1];
        tmp[0] = (byte)b;
        return append(tmp, 1);
    }
    
    public void wrap(byte[] buffer) {
        setBuffer(buffer);
        fill = buffer.length;
    }
}
