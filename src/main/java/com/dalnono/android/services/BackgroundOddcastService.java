/*
 * A bound service that lets clients request Oddcast videos over Messenger. Clients register their
 * replyTo Messenger and send MSG_SUBMIT. The service passes the request to OddcastConnection,
 * whose callbacks become reply messages. Every result goes to all registered clients, not only the
 * sender, so a client also sees replies to other clients' requests.
 */
package com.dalnono.android.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dalnono.android.oddcast.OddcastConnection;

import java.util.ArrayList;

public class BackgroundOddcastService extends Service {
	
	public static final int MSG_REGISTERLISTENER = 1;
	public static final int MSG_UNREGISTERLISTENER = 2;
	public static final int MSG_SUBMIT = 100;
	public static final int MSG_SUCCESS = 101;
	public static final int MSG_FAILURE = 102;
	public static final int MSG_EXCEPTION = 103;
	
	/**
	 * Because this is an ArrayList, registering twice delivers each reply twice, and one
	 * unregister removes only one copy.
	 */
	private ArrayList<Messenger> fClients;
	private Messenger fMessenger;
	
	public BackgroundOddcastService() {
		fClients = new ArrayList<Messenger>();
		// The handler uses the Looper of the thread that builds the service, so register,
		// unregister and submit messages are handled there one at a time.
		fMessenger = new Messenger(new IncomingHandler());
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return fMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		OddcastConnection.initialize();
	}

	@SuppressLint("HandlerLeak")
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTERLISTENER:
				fClients.add(msg.replyTo);
				break;
			case MSG_UNREGISTERLISTENER:
				fClients.remove(msg.replyTo);
				break;
			case MSG_SUBMIT:
				doSubmitRequest(msg);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	private void sendResponse(Message msg) {
        for (Messenger m : fClients) {
            try {
                // Each client gets its own copy because a Message instance is handed off when
                // sent. A client whose send throws is only logged and stays registered.
                m.send(Message.obtain(msg));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * The message carries the video id in arg1 and the JPEG under "image". Clients receive
	 * MSG_SUCCESS with the request id, MSG_FAILURE with the status code, or MSG_EXCEPTION with
	 * the error's text, each under "response".
	 */
	private void doSubmitRequest(Message msg) {
		byte[] image = msg.getData().getByteArray("image");
		OddcastConnection.enqueueRequest(new OddcastConnection.RequestVideo(msg.arg1, image) {
			@Override
			public void doSuccess(String response) {
				respond(MSG_SUCCESS, response);
			}

			@Override
			public void doFailure(String status) {
				respond(MSG_FAILURE, status);
			}

			@Override
			public void doException(Throwable e) {
				respond(MSG_EXCEPTION, e.toString());
			}
		});
	}

	private void respond(int what, String response) {
		Message reply = Message.obtain(null, what);
		reply.getData().putString("response", response);
		sendResponse(reply);
	}
	
}
