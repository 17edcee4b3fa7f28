// Stand-in for blaze3d's FogShape: the shape a fog is drawn in.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE
}
