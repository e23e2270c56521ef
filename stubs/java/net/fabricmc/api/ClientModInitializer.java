// Stand-in for Fabric Loader's ClientModInitializer: the "client" entrypoint, run once at startup.
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
