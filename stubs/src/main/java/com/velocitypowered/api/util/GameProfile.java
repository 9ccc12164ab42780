// Stand-in for the Velocity API: only the members that the plug-in and the stand-in proxy use.
package com.velocitypowered.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** An immutable player profile: id, name and properties such as "textures". */
public final class GameProfile {
    private final UUID id;
    private final String name;
    private final List<Property> properties;

    public GameProfile(UUID id, String name, List<Property> properties) {
        this.id = id;
        this.name = name;
        this.properties = List.copyOf(properties);
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Property> getProperties() {
        return properties;
    }

    /** Returns a new profile with the property added. */
    public GameProfile addProperty(Property property) {
        List<Property> added = new ArrayList<>(properties);
        added.add(property);
        return new GameProfile(id, name, added);
    }

    public static final class Property {
        private final String name;
        private final String value;
        private final String signature;

        public Property(String name, String value, String signature) {
            this.name = name;
            this.value = value;
            this.signature = signature;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getSignature() {
            return signature;
        }
    }
}
