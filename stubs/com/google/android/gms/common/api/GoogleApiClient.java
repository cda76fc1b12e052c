// Plain stand-in for Google Play Games services: no Play Games service exists here; tests play its side.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	// The client most recently built, so a test can reach the one PvP holds.
	public static GoogleApiClient lastBuilt;

	public final ConnectionCallbacks callbacks;
	public final OnConnectionFailedListener failedListener;
	public boolean connected;
	public int connectRequests;

	GoogleApiClient(Builder builder) {
		callbacks = builder.callbacks;
		failedListener = builder.failedListener;
	}

	// Only counts the request: with no service nothing answers until a test calls one of the
	// deliver methods below.
	public void connect() {
		connectRequests++;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Always false here, even straight after connect(); the real client reports true while an
	 * attempt is pending.
	 */
	public boolean isConnecting() {
		return false;
	}

	// Service side, for tests.
	public void deliverConnected(Bundle connectionHint) {
		connected = true;
		if (callbacks != null) callbacks.onConnected(connectionHint);
	}

	public void deliverFailed(ConnectionResult result) {
		connected = false;
		if (failedListener != null) failedListener.onConnectionFailed(result);
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		ConnectionCallbacks callbacks;
		OnConnectionFailedListener failedListener;

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListener = listener;
			return this;
		}

		/**
		 * Ignores its argument, as addScope does; the real builder adds the API to the connection.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(Object scope) {
			return this;
		}

		public GoogleApiClient build() {
			lastBuilt = new GoogleApiClient(this);
			return lastBuilt;
		}
	}
}
