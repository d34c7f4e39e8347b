package app.auth;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.selrovel.protocol.android.AidlAgent;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.LWPAgent;
import com.selrovel.protocol.android.LWPService;
import com.selrovel.protocol.core.MessageConvert;

/**
 * The LWP process of the two-process mode, bound by ReceiveService through the action
 * "app.auth.IRemoteService". It holds the connection (LwpService), sends what the app's process
 * hands it, and returns answers and pushes to LWPService through AidlAgent. Its extension
 * (AuthExtension) reads the login of this process, so AuthService.init(context, LWPService.class)
 * must have run here too, as an Application that calls it does in each of its processes.
 */
public class LwpRemoteService extends Service {

    private final IRemoteService.IRemoteServiceStub binder = new IRemoteService.IRemoteServiceStub() {
        @Override
        public void send(Bundle bundle) {
            LwpService.getInstance().getTransmission().send(MessageConvert.bundle2Message(bundle));
        }

        @Override
        public void logout() {
            LWPAgent.logout();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LWP.aidl = true;
        AidlAgent.init(this, LWPService.class);
        LwpService.getInstance().init(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
