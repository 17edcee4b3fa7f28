// Stand-in for blaze3d's InputConstants: the named input keys a KeyMapping is bound to.
package com.mojang.blaze3d.platform;

public final class InputConstants {

    /** The "no key" binding. */
    public static final Key f_84822_ = new Key("key.keyboard.unknown");

    /** One physical input, known by its name. */
    public static final class Key {

        private final String name;

        public Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
