package com.galrevo.takeoff.resources;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int network_security_config = 0x7f120002;
        public static final int provider_paths = 0x7f120003;
    }
}
