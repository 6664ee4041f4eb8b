package engineering.provider.avus;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote interface of the AVUS provider: runs the AVUS job that the context describes and
 * returns the context with its results.
 */
public interface AvusRemoteInterface extends Remote {

	/**
	 * Any failure of the remote call reaches the caller as RemoteException.
	 */
	public sorcer.service.Context executeAvus(sorcer.service.Context context) throws RemoteException;
}
