// Watches a Consul key, or every key under a prefix with "recurse", and prints each map it is handed.
// Run: java -cp 'target/classes:target/dependency/*' example/WatchConfig.java <host:port> <key> [recurse]
import java.util.Map;

import com.telvevel.configclient.ConfigClientOptions;
import com.telvevel.configclient.ConfigResponseCallback;
import com.telvevel.configclient.ConsulConfigClient;

public class WatchConfig {
    public static void main(String[] args) {
        ConfigClientOptions options = new ConfigClientOptions();
        // Only a third argument spelled exactly "recurse" watches the whole prefix; anything else
        // watches the single key.
        options.setRecurse(args.length > 2 && args[2].equals("recurse"));
        options.setInterval(1);

        ConsulConfigClient client = new ConsulConfigClient(args[0], args[1], new ConfigResponseCallback() {
            @Override
            public void onUpdate(Map<String, String> kvs) {
                System.out.println(kvs);
            }
        }, options);
        // The client runs its watch on its own thread, so main returns right after this.
        client.start();
    }
}
