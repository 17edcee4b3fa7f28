/*
 * Has no behavior: a private constructor blocks instances, and it declares no other members.
 */
package com.dordalin.event.key;

public final class TechniqueNameOverrideService {

    private TechniqueNameOverrideService() {
    }
}
