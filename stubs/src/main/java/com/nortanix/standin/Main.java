// Stand-in for the Paper API (stubs/): the plain server behind it.
package com.nortanix.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** java -jar ...-server.jar plugin.jar: ticks 20 times a second and runs stdin lines on the tick thread until "stop" or end of input. */
public final class Main {
    private Main() {}

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-api-stub-1.21.11-stub-server.jar <plugin.jar>");
            System.exit(2);
        }
        int code = 0;
        try {
            StandInServer server = StandInServer.start(Path.of("").toAbsolutePath(), System.out::println);
            // Resources are looked up in the plugin jar before the parent loader, the reverse of
            // URLClassLoader's usual parent-first getResource. Classes are still loaded parent
            // first.
            URLClassLoader loader = new URLClassLoader(new URL[] {Path.of(args[0]).toUri().toURL()}, Main.class.getClassLoader()) {
                @Override
                public URL getResource(String name) {
                    URL own = findResource(name);
                    return own != null ? own : super.getResource(name);
                }
            };
            // One console line a tick, after that tick's tasks, as a player typing would give.
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            CountDownLatch stopped = new CountDownLatch(1);
            ScheduledExecutorService tickThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "standin-tick"));
            tickThread.submit(() -> server.load(loader)).get();
            tickThread.scheduleAtFixedRate(() -> {
                try {
                    if (stopped.getCount() == 0) {
                        return;
                    }
                    server.tick(1);
                    String line = lines.poll();
                    if (line != null && line.strip().equalsIgnoreCase("stop")) {
                        server.shutdown();
                        stopped.countDown();
                    } else if (line != null) {
                        server.run(line);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }, 50, 50, TimeUnit.MILLISECONDS);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
            lines.add("stop");
            stopped.await();
        } catch (Exception e) {
            e.printStackTrace();
            code = 1;
        }
        System.exit(code);
    }
}
