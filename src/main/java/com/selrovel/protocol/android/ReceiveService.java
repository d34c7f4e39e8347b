/*
 * Service that relays traffic between this app's processes. It receives intents from AidlAgent,
 * forwards outgoing messages and logouts to the IRemoteService bound within the same package, and
 * routes incoming messages locally. Large messages arrive as several chunk bundles that share a
 * bundle-id; they are kept in bundleChunkMap until complete and then rebuilt into one bundle.
 * Outgoing bundles that arrive before the binding is up wait in pending, and onServiceConnected
 * sends them in arrival order.
 */
package com.selrovel.protocol.android;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.auth.IRemoteService;
import app.auth.MessageAttrs;
import app.auth.PathRouter;
import app.auth.StreamUtil;

import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.MessageConvert;
import com.selrovel.protocol.core.MessageConvert.ChunkMessage;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 进程间通讯
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ReceiveService extends Service implements Constants {

    /**
     * Null until bound and again after a disconnect; SEND checks it to decide between sending and
     * queueing.
     */
    IRemoteService aidlService;
    final List<Bundle> pending = new ArrayList<Bundle>();
    Map<String, ChunkMessage> bundleChunkMap = new HashMap<String, ChunkMessage>();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("lwp", String.format("connected to %s %s", componentName.getClassName(), componentName.getPackageName()));
            // Queued bundles are sent while holding the pending lock; a bundle that fails remotely
            // is logged and dropped, and the rest still go out.
            aidlService = IRemoteService.IRemoteServiceStub.asInterface(iBinder);
            //发送信息
            synchronized (pending) {
                for (Bundle bundle : pending) {
                    try {
                        aidlService.send(bundle);
                    } catch (RemoteException e) {
                        Log.d("lwp", "remove exception", e);
                    }
                }
                pending.clear();
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("lwp", String.format("disconnected to %s %s", componentName.getClassName(), componentName.getPackageName()));
            // Later SEND intents will queue again and trigger a fresh bind.
            aidlService = null;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed brings no intent, and nothing is done.
        String action = intent == null ? null : intent.getAction();
        try {
            if (AidlAgent.Action.SEND.name().equals(action)) {
                Bundle bundle = intent.getExtras();
                ChunkMessage chunkMessage = receiveBundle(bundle);
                if (chunkMessage != null) {
                    // Partial chunk: nothing is forwarded until the rest arrives.
                    if (chunkMessage.hasMore()) {
                        return super.onStartCommand(intent, flags, startId);
                    } else {
                        // The complete bundle is the chunk that carried bundle-total, whose
                        // payload now holds the joined data.
                        bundle = chunkMessage.bundle;
                    }
                }
                if (aidlService == null) {
                    pending.add(bundle);
                    // Binds again in case the earlier bind failed or was lost; the queued bundle
                    // is flushed once the connection comes up.
                    bindService();
                } else {
                    aidlService.send(bundle);
                }
            } else if (AidlAgent.Action.LOGOUT.name().equals(action)) {
                // Logout is not queued; without a live binding it is skipped.
                if (aidlService != null) {
                    aidlService.logout();
                }
            } else if (AidlAgent.Action.RECEIVE.name().equals(action)) {
                Bundle bundle = intent.getExtras();
                ChunkMessage chunkMessage = receiveBundle(bundle);
                if (chunkMessage != null) {
                    if (chunkMessage.hasMore()) {
                        return super.onStartCommand(intent, flags, startId);
                    } else {
                        bundle = chunkMessage.bundle;
                    }
                }
                handleMessage(MessageConvert.bundle2Message(bundle));
            }
        } catch (RemoteException e) {
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private ChunkMessage receiveBundle(Bundle bundle) {
        ChunkMessage chunkMessage = null;
        // Bundles without a bundle-id are not chunked; returning null tells the caller to use the
        // bundle as it is.
        if (bundle.containsKey("bundle-id")) {
            String bundleId = bundle.getString("bundle-id");
            int bundleSeq = bundle.getInt("bundle-seq");
            byte[] payload = bundle.getByteArray("payload");
            chunkMessage = bundleChunkMap.get(bundleId);
            if (chunkMessage == null) {
                chunkMessage = new ChunkMessage();
                bundleChunkMap.put(bundleId, chunkMessage);
            }
            // Only the chunk holding bundle-total supplies the total and the bundle that will
            // carry the joined payload.
            if (bundle.containsKey("bundle-total")) {
                int bundleTotal = bundle.getInt("bundle-total");
                chunkMessage.bundle = bundle;
                chunkMessage.total = bundleTotal;
            }
            chunkMessage.put(bundleSeq, payload);
            if (!chunkMessage.hasMore()) {
                bundleChunkMap.remove(bundleId);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // Payloads are joined in the order of the payloads list, and the result overwrites
                // that bundle's payload.
                for (int i = 0; i < chunkMessage.payloads.size(); i++) {
                    try {
                        bo.write(chunkMessage.payloads.get(i));
                    } catch (IOException e) {
                    }
                }
                chunkMessage.bundle.putByteArray("payload", bo.toByteArray());
                StreamUtil.closeQuietly(bo);
            }
        }
        return chunkMessage;
    }

    private void handleMessage(Message message){
        // Incoming requests are marked remote and routed by path; anything else is treated as a
        // response and matched to its callback in AidlAgent.
        if (message instanceof Request) {
            message.attr(MessageAttrs.remote).set(true);
            PathRouter.route((Request) message);
        } else {
            AidlAgent.onResponse((Response) message);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Binding starts when the service is created, before any SEND arrives.
        bindService();
    }


    private void bindService(){
        // Binds by an action equal to IRemoteService's class name, within this app's package:
        // Android 5+ refuses an implicit service intent.
        Intent intent = new Intent(IRemoteService.class.getName());
        intent.setPackage(getPackageName());
        boolean result = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        if (result) {
            Log.d("lwp", "bind success");
        }else {
            Log.d("lwp", "bind failed");
        }
    }

    public IBinder onBind(Intent intent) {
        // Clients reach this service only through startService; binding to it yields nothing.
        return null;
    }
}
