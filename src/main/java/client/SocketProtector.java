/*
 * LocalVpnService implements this and registers itself through Mobile.setSocketProtector before
 * building the tunnel.
 */
package client;

/** Keeps a socket of the core's own outside the tunnel; VpnService.protect(int) has this form. */
public interface SocketProtector {
    boolean protect(int fd);
}
