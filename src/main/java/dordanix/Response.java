/*
 * Holds one card reply: the response data plus the two status words. CardConnection.transmit fills
 * them through the package-private setters.
 */
package dordanix;

public final class Response {
    /**
     * Starts as an empty array, so getData returns null only if setData was given null.
     */
    private byte[] data = new byte[]{};
    private int sw1;
    private int sw2;

    Response() {
    }

    public final int getSw1() {
        return sw1;
    }

    final void setSw1(final int sw1) {
        this.sw1 = sw1;
    }

    public final int getSw2() {
        return sw2;
    }

    final void setSw2(final int sw2) {
        this.sw2 = sw2;
    }

    public final byte[] getData() {
        return data;
    }

    final void setData(final byte[] data) {
        this.data = data;
    }
}
