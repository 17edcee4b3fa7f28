// Stand-in for Forge's ParallelDispatchEvent: work enqueued during setup runs when the launcher drains the queue.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> queue = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        queue.add(() -> {
            work.run();
            future.complete(null);
        });
        return future;
    }

    /** Called by the launcher after the event was posted, as Forge runs the queue on the main thread. */
    public void runEnqueuedWork() {
        while (!queue.isEmpty()) queue.remove(0).run();
    }
}
