/*
 * Shared AttrKey constants, usable unqualified by any implementing class such as
 * ConnectionManager. AttrHolder looks keys up by identity, so it is these instances, not their
 * name strings, that select an attribute.
 */
package app.auth;

public interface MessageAttrs {
	
	/**
	 * Set in onSent to the connection a request went out on; RequestTimeoutTask reads it to pick
	 * the connection to probe.
	 */
	AttrKey<Connection> sendTarget           					= AttrKey.create("sendBy");
    /**
     * Guards against overlapping MayDieTask probes of one connection.
     */
    AttrKey<Boolean> mayDie                                     = AttrKey.create("may-die");

	/**
	 * ConnectionManager.send routes by this key's presence alone.
	 */
	AttrKey<Boolean> slaver                                     = AttrKey.create("slaver");
	AttrKey<Boolean> remote                  					= AttrKey.create("remote");
    AttrKey<Boolean> local                                      = AttrKey.create("local");
	AttrKey<Boolean> heartBeat                                  = AttrKey.create("heart-beat");

    AttrKey<Boolean> wifiOnly                                   = AttrKey.create("wifi-only");
    AttrKey<Boolean> tryOther                  					= AttrKey.create("try-other");
    AttrKey<Boolean> register                                   = AttrKey.create("register");
    
    AttrKey<Boolean> subscribe                                  = AttrKey.create("subscribe");

    AttrKey<Boolean> retry                                      = AttrKey.create("retry");
    AttrKey<Boolean> encode                                     = AttrKey.create("encode");
    AttrKey<Boolean> zip                                        = AttrKey.create("zip");

    AttrKey<Integer> connSize                                   = AttrKey.create("conn-size");
    AttrKey<IoExecutor.IoTask> connRead                         = AttrKey.create("conn-read");
    AttrKey<IoExecutor.IoTask> connWrite                        = AttrKey.create("conn-write");
    /**
     * Read with intAttr, which yields 0 when unset, when logging request and response sizes.
     */
    AttrKey<Integer> headerSize                                 = AttrKey.create("header-size");
    AttrKey<Integer> bodySize                                   = AttrKey.create("body-size");
    AttrKey<Boolean> noAuth                                     = AttrKey.create("no-auth");
}
