/*
 * Ties the custom tabs callback interface to Binder through its descriptor string.
 * CallbackProxy.asInterface turns a received IBinder into an ICustomTabsCallback. A binder living
 * in this process answers queryLocalInterface with its local object, so calls go to it directly.
 * Only a remote binder gets wrapped, and the wrapper exposes nothing but asBinder.
 */
package app.customtabs.binder;

import android.os.IBinder;
import android.os.IInterface;

/**
 * The client-side callback of a custom tabs session, as received over Binder by
 * {@link ICustomTabsService} and {@link IPostMessageService}.
 */
public interface ICustomTabsCallback extends IInterface {

    /**
     * Must equal the descriptor on the other side of the binder, because queryLocalInterface
     * matches on this string.
     */
    String DESCRIPTOR = "android.support.customtabs.ICustomTabsCallback";

    /**
     * Wraps a remote callback binder.
     */
    class CallbackProxy implements ICustomTabsCallback {
        private final IBinder remote;

        CallbackProxy(IBinder remote) {
            this.remote = remote;
        }

        /**
         * The local callback if the binder is in this process, else a proxy for it; null for a
         * null binder.
         */
        public static ICustomTabsCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICustomTabsCallback) {
                return (ICustomTabsCallback) local;
            }
            return new CallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }
    }
}
