/*
 * Defines a cross-process call-manager API over Android Binder. The interface lists the
 * operations. CallManagerStub is the service-side base: it decodes incoming transactions and
 * dispatches them to the subclass that implements the methods. CallManagerProxy is the client
 * side: it packs arguments into a Parcel and sends them through an IBinder. asInterface picks
 * between the local object and a proxy, so callers use one interface either way. A Parcel carries
 * no field names, so the transaction codes, the interface token and the order of written and read
 * values must agree between proxy and stub.
 */
package com.prinono.callfree.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method may throw RemoteException when the call crosses a process boundary. Results come
 * back as the boolean or int produced by the remote implementation.
 */
public interface CallManagerInterface extends IInterface {

    /**
     * The two strings are sent in this order and the stub reads them back in the same order, so
     * swapping the arguments changes what the implementation receives.
     */
    boolean setCallRate(String callRate, String callPlan) throws RemoteException;

    boolean isRunning() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isIdle() throws RemoteException;

    boolean setEnabled(boolean connect) throws RemoteException;

    /**
     * The slot number is passed through unchanged; nothing in this code checks its range.
     */
    boolean isSlotActive(int slot) throws RemoteException;

    boolean setSilentMode(boolean status) throws RemoteException;

    boolean setAutoAnswer(boolean status) throws RemoteException;

    boolean isBlocked(String callId) throws RemoteException;

    /**
     * getStatus and getCallCount return the implementation's int exactly as written, with no
     * conversion on either side.
     */
    int getStatus() throws RemoteException;

    int getCallCount() throws RemoteException;

    /**
     * Binder routes every incoming call for this object to onTransact, which calls the abstract
     * interface methods that a concrete subclass must supply.
     */
    abstract class CallManagerStub extends Binder implements CallManagerInterface {
        /**
         * The proxy writes this string as the interface token at the head of every request, and
         * the stub checks it. It is also the answer to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.prinono.callfree.service.ICallManagerService";
        /**
         * There is one code per method, and the same numbers are used in the stub's switch and in
         * the proxy calls. A proxy and stub built with different numbering would dispatch a
         * request to the wrong method.
         */
        static final int TRANSACTION_setCallRate = 1;
        static final int TRANSACTION_isRunning = 2;
        static final int TRANSACTION_isConnected = 3;
        static final int TRANSACTION_isIdle = 4;
        static final int TRANSACTION_setEnabled = 5;
        static final int TRANSACTION_isSlotActive = 6;
        static final int TRANSACTION_setSilentMode = 7;
        static final int TRANSACTION_setAutoAnswer = 8;
        static final int TRANSACTION_isBlocked = 9;
        static final int TRANSACTION_getStatus = 10;
        static final int TRANSACTION_getCallCount = 11;

        public CallManagerStub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it directly, so in-process callers skip parceling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw IBinder into the interface, which is the usual entry point for a client that
         * has received a binder from the service.
         */
        public static CallManagerInterface asInterface(IBinder binder) {
            // A null binder yields null, so callers must check the result before use.
            if (binder == null) {
                return null;
            } else {
                IInterface in = binder.queryLocalInterface(DESCRIPTOR);
                // If a local object is registered under the descriptor and really implements this
                // interface, it is returned as is. Otherwise the binder is wrapped in a proxy and
                // every call goes through transact.
                return (in != null && in instanceof CallManagerInterface) ? (CallManagerInterface) in : new CallManagerProxy(binder);
            }
        }

        /**
         * Returns the proxies' shared fallback, which a proxy consults only when transact reports
         * false.
         */
        public static CallManagerInterface getDefaultImpl() {
            return CallManagerProxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // This case skips the token check and replies with the descriptor, so a peer
                    // can ask which interface the binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setCallRate:
                    // enforceInterface throws if the caller's token differs from DESCRIPTOR, so no
                    // argument is read and the method is not called for a mismatched request.
                    data.enforceInterface(DESCRIPTOR);
                    // The variable b is declared here but stays in scope for the later cases,
                    // because the whole switch body is one block. Each case assigns it before use.
                    boolean b = this.setCallRate(data.readString(), data.readString());
                    // The header must come before the result because the proxy calls readException
                    // first; without it the proxy would misread the result as the header.
                    reply.writeNoException();
                    // A boolean travels as an int: true is written as 1 and false as 0.
                    reply.writeInt(b ? 1 : 0);
                    return true;
                case TRANSACTION_isRunning:
                    data.enforceInterface(DESCRIPTOR);
                    b = this.isRunning();
                    reply.writeNoException();
                    reply.writeInt(b ? 1 : 0);
                    return true;
                case TRANSACTION_isConnected:
                    data.enforceInterface(DESCRIPTOR);
                    b = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt(b ? 1 : 0);
                    return true;
                case TRANSACTION_isIdle:
                    data.enforceInterface(DESCRIPTOR);
                    b = this.isIdle();
                    reply.writeNoException();
                    reply.writeInt(b ? 1 : 0);
                    return true;
                case TRANSACTION_setEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    // The flag is decoded as nonzero means true, so the proxy's 1 for
                    // setEnabled(true) arrives as true, and so would any other nonzero int.
                    b = this.setEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(b ? 1 : 0);
                    return true;
                case TRANSACTION_isSlotActive:
                    data.enforceInterface(DESCRIPTOR);
                    b = this.isSlotActive(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(b ? 1 : 0);
                    return true;
                case TRANSACTION_setSilentMode:
                    data.enforceInterface(DESCRIPTOR);
                    b = this.setSilentMode(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(b ? 1 : 0);
                    return true;
                case TRANSACTION_setAutoAnswer:
                    data.enforceInterface(DESCRIPTOR);
                    b = this.setAutoAnswer(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(b ? 1 : 0);
                    return true;
                case TRANSACTION_isBlocked:
                    data.enforceInterface(DESCRIPTOR);
                    b = this.isBlocked(data.readString());
                    reply.writeNoException();
                    reply.writeInt(b ? 1 : 0);
                    return true;
                case TRANSACTION_getStatus:
                    data.enforceInterface(DESCRIPTOR);
                    // Like b, the int i is declared in this case and reused by the next one.
                    int i = this.getStatus();
                    reply.writeNoException();
                    reply.writeInt(i);
                    return true;
                case TRANSACTION_getCallCount:
                    data.enforceInterface(DESCRIPTOR);
                    i = this.getCallCount();
                    reply.writeNoException();
                    reply.writeInt(i);
                    return true;
            }
            // Codes not handled above go to Binder's default handling. If that does not handle the
            // code, transact returns false to the caller, which is what lets a proxy try
            // defaultImpl.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Wraps a remote binder. Each method obtains a request and a reply Parcel, writes the
         * token and arguments, makes the call and reads back the exception header and result.
         */
        private static class CallManagerProxy implements CallManagerInterface {
            /**
             * This field is static, so it is shared by every proxy instance rather than set per
             * binder.
             */
            public static CallManagerInterface defaultImpl;
            private IBinder proxy;

            CallManagerProxy(IBinder binder) {
                this.proxy = binder;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not the proxy itself, so the result can be
                // passed on or linked to like any binder.
                return this.proxy;
            }

            @Override
            public boolean setCallRate(String currencyCode, String callSignText) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean ret = false;
                try {
                    // The token goes first because the stub's enforceInterface reads it before any
                    // argument.
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(currencyCode);
                    parcel.writeString(callSignText);
                    // Flags 0 makes this a two-way call that waits for the reply. When transact
                    // returns false and a default implementation is set, the same arguments are
                    // handed to it. In every other case, including false with no fallback, the
                    // reply is read.
                    if (!this.proxy.transact(TRANSACTION_setCallRate, parcel, reply, 0) && CallManagerStub.getDefaultImpl() != null) {
                        return CallManagerStub.getDefaultImpl().setCallRate(currencyCode, callSignText);
                    } else {
                        // Rethrows any exception the remote side recorded in the reply, before the
                        // result is read.
                        reply.readException();
                        // The stub wrote 1 or 0, so a reply of 1 becomes true.
                        ret = reply.readInt() != 0;
                        return ret;
                    }
                } finally {
                    // The finally block runs even after an exception or an early return through
                    // the fallback, so both parcels are always recycled. They must not be used
                    // after this point.
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public boolean isRunning() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean ret = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.proxy.transact(TRANSACTION_isRunning, data, reply, 0) && CallManagerStub.getDefaultImpl() != null) {
                        return CallManagerStub.getDefaultImpl().isRunning();
                    } else {
                        reply.readException();
                        ret = reply.readInt() != 0;
                        return ret;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean ret = false;
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if (!this.proxy.transact(TRANSACTION_isConnected, parcel, reply, 0) && CallManagerStub.getDefaultImpl() != null) {
                        return CallManagerStub.getDefaultImpl().isConnected();
                    } else {
                        reply.readException();
                        ret = reply.readInt() != 0;
                        return ret;
                    }
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public boolean isIdle() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean ret = false;
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if (!this.proxy.transact(TRANSACTION_isIdle, parcel, reply, 0) && CallManagerStub.getDefaultImpl() != null) {
                        return CallManagerStub.getDefaultImpl().isIdle();
                    } else {
                        reply.readException();
                        ret = reply.readInt() != 0;
                        return ret;
                    }
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public boolean setEnabled(boolean connect) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean ret = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Encodes the flag as 1 or 0, which the stub turns back into a boolean with a
                    // nonzero check.
                    data.writeInt(connect ? 1 : 0);
                    if (!this.proxy.transact(TRANSACTION_setEnabled, data, reply, 0) && CallManagerStub.getDefaultImpl() != null) {
                        return CallManagerStub.getDefaultImpl().setEnabled(connect);
                    } else {
                        reply.readException();
                        ret = reply.readInt() != 0;
                        return ret;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isSlotActive(int slot) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean ret = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(slot);
                    if (!this.proxy.transact(TRANSACTION_isSlotActive, data, reply, 0) && CallManagerStub.getDefaultImpl() != null) {
                        return CallManagerStub.getDefaultImpl().isSlotActive(slot);
                    } else {
                        reply.readException();
                        ret = reply.readInt() != 0;
                        return ret;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setSilentMode(boolean status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean ret = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status ? 1 : 0);
                    if (!this.proxy.transact(TRANSACTION_setSilentMode, data, reply, 0) && CallManagerStub.getDefaultImpl() != null) {
                        return CallManagerStub.getDefaultImpl().setSilentMode(status);
                    } else {
                        reply.readException();
                        ret = reply.readInt() != 0;
                        return ret;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setAutoAnswer(boolean status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean ret = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status ? 1 : 0);
                    if (!this.proxy.transact(TRANSACTION_setAutoAnswer, data, reply, 0) && CallManagerStub.getDefaultImpl() != null) {
                        return CallManagerStub.getDefaultImpl().setAutoAnswer(status);
                    } else {
                        reply.readException();
                        ret = reply.readInt() != 0;
                        return ret;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isBlocked(String callId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean ret = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The call id is written as a string, so a null id travels as a null string
                    // rather than failing on this side.
                    data.writeString(callId);
                    if (!this.proxy.transact(TRANSACTION_isBlocked, data, reply, 0) && CallManagerStub.getDefaultImpl() != null) {
                        return CallManagerStub.getDefaultImpl().isBlocked(callId);
                    } else {
                        reply.readException();
                        ret = reply.readInt() != 0;
                        return ret;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.proxy.transact(TRANSACTION_getStatus, data, reply, 0) && CallManagerStub.getDefaultImpl() != null) {
                        return CallManagerStub.getDefaultImpl().getStatus();
                    } else {
                        reply.readException();
                        // The int result is returned directly, with no boolean decoding.
                        return reply.readInt();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getCallCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.proxy.transact(TRANSACTION_getCallCount, data, reply, 0) && CallManagerStub.getDefaultImpl() != null) {
                        return CallManagerStub.getDefaultImpl().getCallCount();
                    } else {
                        reply.readException();
                        return reply.readInt();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
