package app.config;

/**
 * A tunnel configuration as the backend takes it.
 */
public interface TunnelConfig {
}
