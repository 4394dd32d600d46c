/*
 * Receives Binder transactions for a post-message service and dispatches them to the two abstract
 * methods a subclass implements. onTransact checks the interface token, then reads a callback
 * binder, an optional message string and a flagged optional Bundle, and calls the method. Neither
 * method returns a value, so each reply carries only the exception header.
 */
package app.customtabs.binder;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPostMessageService extends IInterface {

    void bindPostMessage(final ICustomTabsCallback callback, final Bundle data) throws RemoteException;

    void postMessageToOrigin(final ICustomTabsCallback callback, final String message, final Bundle data) throws RemoteException;


    abstract class Stub extends Binder implements IPostMessageService {

        public Stub() {
            attachInterface(this, "android.support.customtabs.IPostMessageService");
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case 2: {
                    data.enforceInterface("android.support.customtabs.IPostMessageService");
                    final ICustomTabsCallback callback = ICustomTabsCallback.CallbackProxy.asInterface(data.readStrongBinder());
                    Bundle bundle = null;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    // bindPostMessage returns nothing, so after the call the reply holds only the
                    // header that writeNoException writes.
                    bindPostMessage(callback, bundle);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("android.support.customtabs.IPostMessageService");
                    final ICustomTabsCallback callback = ICustomTabsCallback.CallbackProxy.asInterface(data.readStrongBinder());
                    // The message string is read before the Bundle flag, so the sender must write
                    // the callback, the string, the flag and then the Bundle, in that order.
                    final String message = data.readString();
                    Bundle bundle = null;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    postMessageToOrigin(callback, message, bundle);
                    reply.writeNoException();
                    return true;
                }
                // Answers a descriptor query with the interface name and no exception header.
                case 1598968902:
                    reply.writeString("android.support.customtabs.IPostMessageService");
                    return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

    }

}
