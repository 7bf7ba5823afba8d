CREATE TABLE assets (type TEXT NOT NULL, id INTEGER NOT NULL, name TEXT, group_id INTEGER, json TEXT NOT NULL, PRIMARY KEY (type, id));
CREATE TABLE states (user_id INTEGER NOT NULL, key TEXT NOT NULL, value TEXT, uploaded INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (user_id, key));
CREATE TABLE questions_answered (date TEXT PRIMARY KEY, count INTEGER NOT NULL);
