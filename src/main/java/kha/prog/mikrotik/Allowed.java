/*
 * Mutable pair of a remote address string and a port; the no-argument form starts them at null and
 * zero.
 */
package kha.prog.mikrotik;

public class Allowed {
    public String raddr;

    public int rport;

    public Allowed() {
        raddr = null;
        rport = 0;
    }

    public Allowed(String raddr, int rport) {
        this.raddr = raddr;
        this.rport = rport;
    }
}
