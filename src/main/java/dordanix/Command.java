/*
 * Holds a command APDU as the header fields cla, ins, p1 and p2, plus an optional lc with data and
 * an optional le. A value of -1 marks lc or le as absent. The constructors fill it from fields or
 * parse raw bytes, and encode produces the byte form that CardConnection.transmit sends.
 */
package dordanix;

public final class Command implements java.io.Serializable {
    private int cla;
    private int ins;
    private int p1;
    private int p2;
    private int lc = -1;
    private byte[] data = new byte[256];
    private int le = -1;

    public Command() {
    }

    private Command(int cla, int ins, int p1, int p2) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
    }

    public Command(int cla, int ins, int p1, int p2, int le) {
        this(cla, ins, p1, p2);
        this.le = le;
    }

    public Command(int cla, int ins, int p1, int p2, int lc, byte[] data) {
        this(cla, ins, p1, p2);
        this.lc = lc;
        System.arraycopy(data, 0, this.data, 0, lc);
    }

    public Command(int cla, int ins, int p1, int p2, int lc, byte[] data, int le) {
        this(cla, ins, p1, p2, lc, data);
        this.le = le;
    }

    /**
     * Exactly five bytes give a header plus le. Longer input takes lc from index 4, then lc data
     * bytes, then le if a byte remains. Bytes are read unsigned, so 0x80 is 128 and 0xFF is 255.
     * For example, 00 B0 00 00 00 00 gives lc 0 and le 0.
     */
    public Command(final byte[] data) {
        this(data[0] & 0xFF, data[1] & 0xFF, data[2] & 0xFF, data[3] & 0xFF);
        if (data.length == 5) {
            lc = -1;
            le = data[4] & 0xFF;
        } else if (data.length > 5) {
            lc = data[4] & 0xFF;
            if (lc > 0) {
                System.arraycopy(data, 5, this.data, 0, lc);
            }
            if (data.length > 5 + lc) {
                le = data[5 + lc] & 0xFF;
            } else {
                le = -1;
            }
        } else {
            lc = -1;
            le = -1;
        }
    }

    /**
     * The header is always written; lc and data follow only when lc is positive, and le comes last
     * if set. For example, header 00 A4 04 00 with lc 2, data 3F 00 and le 0 encodes to the 8
     * bytes 00 A4 04 00 02 3F 00 00.
     */
    final byte[] encode() {
        byte[] buff = null;

        if (lc > 0) {
            // When lc is positive and the four header fields sum to zero, the whole 256-byte data
            // buffer is returned as it is.
            if ((cla + ins + p1 + p2) == 0) {
                return data;
            }
            if (le == -1) {
                buff = new byte[5 + lc];
            } else {
                buff = new byte[6 + lc];
                buff[5 + lc] = (byte) le;
            }
            buff[4] = (byte) lc;
            System.arraycopy(data, 0, buff, 5, lc);
        } else {
            if (le == -1) {
                buff = new byte[4];
            } else {
                buff = new byte[5];
                buff[4] = (byte) le;
            }
        }

        buff[0] = (byte) cla;
        buff[1] = (byte) ins;
        buff[2] = (byte) p1;
        buff[3] = (byte) p2;

        return buff;
    }

    public final int getCla() {
        return cla;
    }

    public final int getIns() {
        return ins;
    }

    public final int getP1() {
        return p1;
    }

    public final int getP2() {
        return p2;
    }

    public final int getLc() {
        return lc;
    }

    public final byte[] getData() {
        return data;
    }

    public final int getLe() {
        return le;
    }

    public final byte[] toBytes() {
        return encode();
    }
}
