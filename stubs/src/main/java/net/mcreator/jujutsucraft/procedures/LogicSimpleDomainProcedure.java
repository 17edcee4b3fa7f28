// Stand-in for the host mod's LogicSimpleDomainProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

public class LogicSimpleDomainProcedure {
    public static boolean execute() {
        return true;
    }
}
