/*
 * Models a network connection as a NetworkType with a display name and a connected flag, plus a
 * thread-safe counter that callers increment and reset.
 */
package app.auth;

import java.util.concurrent.atomic.AtomicInteger;

public class NetworkStates {

    public static enum NetworkType {
        WIFI("wifi"),
        _2G("2G"),
        _3G("3G"),
        _4G("4G"),
        OTHER("Other");

        public String name;

        private NetworkType(String name) {
            this.name = name;
        }

        /**
         * Matches on the display label such as "4G", not the constant name "_4G". An unknown
         * label, or null, gives OTHER.
         */
        public static NetworkType fromName(String name) {
            for (NetworkType type : NetworkType.values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    public static class NetworkState {

        public NetworkType type;
        public boolean connected;
        public String name;
        /**
         * The counter is an AtomicInteger, so increments need no lock. toString does not include
         * it.
         */
        private AtomicInteger counter = new AtomicInteger();

        public NetworkState(NetworkType type, String name) {
            this.type = type;
            this.name = name;
        }

        public int incrementCount() {
            return counter.incrementAndGet();
        }

        public void resetCount() {
            counter.set(0);
        }

        @Override
        public String toString() {
            return "State{" +
                    "type='" + type.name + '\'' +
                    ", name='" + name + '\'' +
                    ", connected=" + connected +
                    '}';
        }
    }

}
