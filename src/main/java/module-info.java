/**
 * Exposes only the org.json package to modules that require this one.
 */
module org.json {
    exports org.json;
}
