package app.auth;

import java.io.IOException;

/**
 * Minimal fluent contract for encoding values, where each call returns a Packer so writes can
 * chain. AbstractPacker builds its other pack methods on packBool, packNil and packFlagValue.
 */
public interface Packer {
    Packer packBool(boolean value) throws IOException;

    Packer packNil() throws IOException;

    Packer packFlagValue(boolean value) throws IOException;
}
