/*
 * Bounded poll for the tests: waits for what the module stand-in does on its own threads.
 */
package pl.syledor.hamal.avtmod06;

import java.util.function.BooleanSupplier;

final class Await {

    private Await() {
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Condition not met within 3 seconds");
            }
            Thread.sleep(5);
        }
    }
}
