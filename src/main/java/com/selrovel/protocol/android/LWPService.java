package com.selrovel.protocol.android;

/**
 * The service of the app's process in the two-process mode: LWP.initialize(Context, Class) hands
 * it to AidlAgent, which starts it with each message; it forwards them to the LWP process through
 * IRemoteService and dispatches what comes back. Its manifest entry may carry the "appKey"
 * meta-data that AuthExtension reads.
 */
public class LWPService extends ReceiveService {
}
