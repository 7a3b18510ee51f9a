CREATE TABLE IF NOT EXISTS users (id UUID PRIMARY KEY, email TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS sessions (token TEXT PRIMARY KEY, user_id UUID NOT NULL REFERENCES users (id), expires_at TIMESTAMPTZ NOT NULL);
CREATE TABLE IF NOT EXISTS api_tokens (token TEXT PRIMARY KEY, name TEXT NOT NULL, created_by UUID REFERENCES users (id));
CREATE TABLE IF NOT EXISTS audit_log_events (id UUID PRIMARY KEY, crn TEXT NOT NULL, event_type TEXT NOT NULL, resource_name TEXT NOT NULL, event_time TIMESTAMPTZ NOT NULL);
CREATE TABLE IF NOT EXISTS topics (cluster_id TEXT, name TEXT, partitions INT NOT NULL, replication_factor INT NOT NULL, PRIMARY KEY (cluster_id, name));
CREATE TABLE IF NOT EXISTS schema_subjects (cluster_id TEXT, subject TEXT, PRIMARY KEY (cluster_id, subject));
CREATE TABLE IF NOT EXISTS connectors (cluster_id TEXT, connect_id TEXT, name TEXT, PRIMARY KEY (cluster_id, connect_id, name));
CREATE TABLE IF NOT EXISTS indexes (cluster_id TEXT, task TEXT, indexed_at TIMESTAMPTZ NOT NULL, PRIMARY KEY (cluster_id, task));
CREATE TABLE IF NOT EXISTS cluster_metrics (cluster_id TEXT, name TEXT, value BIGINT NOT NULL, PRIMARY KEY (cluster_id, name));
