/*
 * Declares an empty final class with a private constructor, so it has no instances and no
 * behavior.
 */
package com.dordalin.mixin.procedures;

public final class AIActive2ProcedureMixin {
    private AIActive2ProcedureMixin() {}
}
