-- Schema of AnnotationSources.db: one row per source, one row per processed file of a source.
CREATE TABLE sources (sourceid INTEGER PRIMARY KEY, name TEXT NOT NULL, url TEXT, meta TEXT);
CREATE TABLE files (sourceid INTEGER NOT NULL REFERENCES sources(sourceid), date TEXT, processedpath TEXT NOT NULL);
