// Stand-in for Curios' ICurioStacksHandler: the stacks of one slot type and whether each is rendered.
package top.theillusivec4.curios.api.type.inventory;

import java.util.List;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    int getSlots();

    List<Boolean> getRenders();
}
