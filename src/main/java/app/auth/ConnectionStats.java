package app.auth;

public class ConnectionStats {
    public Timer2 totalTimer;
    public Timer2 socketTimer;
    public Timer2 wtlsTimer;
    public Timer2 tlsTimer;
    public Timer2 registerTimer;
    private boolean success;
    private String uri = "";
    final String separator;

    public ConnectionStats() {
        totalTimer = new Timer2("total");
        socketTimer = new Timer2("socket");
        wtlsTimer = new Timer2("wtls");
        tlsTimer = new Timer2("tls");
        registerTimer = new Timer2("register");
        separator = "\u0001";
    }

    public void markResult(boolean success, String uri) {
        this.success = success;
        this.uri = uri;
        if (totalTimer.getEndTime() == 0) {
            totalTimer.end();
        }
    }

    public String print(String netType) {
        StringBuilder sb = new StringBuilder();
        sb.append(totalTimer).append(separator);
        sb.append("net=").append(netType).append(separator);
        sb.append("wait=").append(socketTimer.start - totalTimer.start).append(separator);
        sb.append(socketTimer).append(separator);
        sb.append(wtlsTimer).append(separator);
        sb.append(tlsTimer).append(separator);
        sb.append(registerTimer).append(separator);
        sb.append("regwait=").append(registerTimer.start - socketTimer.endTime).append(separator);
        sb.append("success=").append(success).append(separator);
        sb.append("server=").append(uri).append(separator);
        return sb.toString();
    }

    @Override
    public String toString() {
        return print("");
    }

    public class Timer2 {
        private long start;
        private long endTime;
        private String name;

        Timer2(String name) {
            this.name = name;
        }

        public void start() {
            start = System.currentTimeMillis();
        }

        public void end() {
            endTime = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return String.format("%s=%s", name, start == 0 || endTime == 0 ? -1 : endTime - start);
        }

        public long getEndTime() {
            return endTime;
        }
    }
}
