// Stand-in for the hidden framework interface com.android.internal.telephony.ITelephony (the SDK
// jar has no endCall). There is no telephony service here: endCall ends nothing and returns false.
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephony extends IInterface {
	boolean endCall() throws RemoteException;

	abstract class Stub extends Binder implements ITelephony {
		public static ITelephony asInterface(final IBinder binder) {
			return new ITelephony() {
				public boolean endCall() {
					return false;
				}

				public IBinder asBinder() {
					return binder;
				}
			};
		}
	}
}
