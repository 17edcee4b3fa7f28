// Stand-in for Minecraft's Options: the use key and the list of all key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

public class Options {

    /** The use key (right mouse button). */
    public final KeyMapping f_92095_ = new KeyMapping("key.use", KeyConflictContext.IN_GAME, new InputConstants.Key("key.mouse.right"), "key.categories.gameplay");

    /** Every key mapping; registering one appends it. */
    public KeyMapping[] f_92059_ = {f_92095_};
}
