// Stand-in for the host platform: a QR code drawn from a text or address.
package kd.bos.form.control;

public class QRCode extends Control {
    public void setUrl(String url) {
        show("url", url);
    }
}
