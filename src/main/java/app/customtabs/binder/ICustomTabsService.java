/*
 * Receives Binder transactions for a custom tabs service and turns each one into a call on the
 * abstract methods a subclass supplies. Stub.onTransact switches on the transaction code, checks
 * the interface token, reads the arguments in a fixed order, calls the matching method and writes
 * its result into the reply. Nullable Uri and Bundle arguments travel as an int presence flag
 * followed by the object, so the reads here must mirror the sender's writes exactly. A subclass
 * implements only the service methods, and the Stub handles descriptor registration and dispatch.
 */
package app.customtabs.binder;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ICustomTabsService extends IInterface {

    boolean registerCallback(final ICustomTabsCallback callback) throws RemoteException;

    boolean attachExtras(final ICustomTabsCallback callback, final Bundle data) throws RemoteException;

    boolean setUrlHint(final ICustomTabsCallback callback, final Uri hintUrl) throws RemoteException;

    boolean prefetchUrls(final ICustomTabsCallback callback, final Uri hintUrl,
                         final Bundle extras, final List<Bundle> otherLikelyBundles) throws RemoteException;

    boolean notifyNavigation(final ICustomTabsCallback callback, final int navigationType,
                             final Uri hintUrl, final Bundle extras) throws RemoteException;

    /**
     * This is the only method that returns an object; a null result is sent as a 0 flag with no
     * Bundle after it, as case 5 shows.
     */
    Bundle sendCustomCommand(final String commandName, final Bundle bundle) throws RemoteException;

    boolean warmUp(final long flags) throws RemoteException;

    /**
     * Returns an int rather than a boolean, and case 8 writes that value unchanged into the reply.
     */
    int relayMessage(final ICustomTabsCallback callback, final String message, final Bundle args) throws RemoteException;


    abstract class Stub extends Binder implements ICustomTabsService {

        public Stub() {
            // Registering the descriptor lets a same-process queryLocalInterface lookup with this
            // string return this object directly instead of a proxy.
            attachInterface(this, "android.support.customtabs.ICustomTabsService");
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Codes not listed in the switch, including 1, go to Binder.onTransact.
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case 2: {
                    // enforceInterface throws SecurityException if the caller's token is not this
                    // descriptor, so no argument is read from a parcel meant for another
                    // interface.
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    final boolean warmUp = warmUp(data.readLong());
                    // Follows the Binder reply layout: the exception header comes first, then the
                    // result, with the boolean encoded as 1 or 0.
                    reply.writeNoException();
                    reply.writeInt(warmUp ? 1 : 0);
                    return true;
                }
                case 3: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    // The callback binder is wrapped through CallbackProxy.asInterface before
                    // registration.
                    final boolean registerCallback = registerCallback(ICustomTabsCallback.CallbackProxy.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(registerCallback ? 1 : 0);
                    return true;
                }
                case 4: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    final ICustomTabsCallback callback = ICustomTabsCallback.CallbackProxy.asInterface(data.readStrongBinder());
                    Uri url = null;
                    // A flag of 0 means the sender passed null, so url stays null and no Uri bytes
                    // are read; otherwise the Uri follows immediately.
                    if (data.readInt() != 0) {
                        url = Uri.CREATOR.createFromParcel(data);
                    }
                    Bundle bundle = null;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    // The list of likely URLs is read last, after both optional objects, in the
                    // order the sender wrote them; createTypedArrayList reads the count and then
                    // each Bundle.
                    final boolean prefetchUrls = prefetchUrls(callback, url, bundle, data.createTypedArrayList(Bundle.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(prefetchUrls ? 1 : 0);
                    return true;
                }
                case 5: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    final String commandName = data.readString();
                    Bundle bundle = null;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    final Bundle sendCustomCommand = sendCustomCommand(commandName, bundle);
                    reply.writeNoException();
                    // A null Bundle becomes flag 0; otherwise flag 1 is written, then the Bundle
                    // with flag 1, which is Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
                    if (sendCustomCommand != null) {
                        reply.writeInt(1);
                        sendCustomCommand.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 6: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    final ICustomTabsCallback callback = ICustomTabsCallback.CallbackProxy.asInterface(data.readStrongBinder());
                    Bundle bundle = null;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    final boolean attachExtras = attachExtras(callback, bundle);
                    reply.writeNoException();
                    reply.writeInt(attachExtras ? 1 : 0);
                    return true;
                }
                case 7: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    final ICustomTabsCallback callback = ICustomTabsCallback.CallbackProxy.asInterface(data.readStrongBinder());
                    Uri url = null;
                    if (data.readInt() != 0) {
                        url = Uri.CREATOR.createFromParcel(data);
                    }
                    final boolean urlHint = setUrlHint(callback, url);
                    reply.writeNoException();
                    reply.writeInt(urlHint ? 1 : 0);
                    return true;
                }
                case 8: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    final ICustomTabsCallback callback = ICustomTabsCallback.CallbackProxy.asInterface(data.readStrongBinder());
                    final String message = data.readString();
                    Bundle bundle = null;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    final int relayMessage = relayMessage(callback, message, bundle);
                    reply.writeNoException();
                    reply.writeInt(relayMessage);
                    return true;
                }
                case 9: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    final ICustomTabsCallback callback = ICustomTabsCallback.CallbackProxy.asInterface(data.readStrongBinder());
                    // navigationType is read before the optional Uri and Bundle. For example, if a
                    // sender writes type, flag 0, flag 1 and then a Bundle, url is null and extras
                    // is not null.
                    final int navigationType = data.readInt();
                    Uri url = null;
                    if (data.readInt() != 0) {
                        url = Uri.CREATOR.createFromParcel(data);
                    }
                    Bundle bundle = null;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    final boolean notifyNavigation = notifyNavigation(callback, navigationType, url, bundle);
                    reply.writeNoException();
                    reply.writeInt(notifyNavigation ? 1 : 0);
                    return true;
                }
                // Answers a descriptor query with the interface string alone, with no token check
                // and no exception header.
                case 1598968902:
                    reply.writeString("android.support.customtabs.ICustomTabsService");
                    return true;
            }
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own Binder, so asBinder returns this object to be passed across
            // processes.
            return this;
        }

    }

}
