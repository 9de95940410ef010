/*
 * Stand-in for the Oracle Application Server metadata repository's
 * SchemaManager. No such repository exists here: constructing one fails
 * saying so, as it does where the repository is not installed.
 */
package oracle.ias.repository;

public class SchemaManager {
    private static final String NO_REPOSITORY =
        "No Oracle Application Server metadata repository is available here";

    public SchemaManager() throws Exception {
        throw new Exception(NO_REPOSITORY);
    }

    public String getSchema(String baseSchemaName) {
        throw new IllegalStateException(NO_REPOSITORY);
    }

    public String getDBConnect(String schema) {
        throw new IllegalStateException(NO_REPOSITORY);
    }

    public String getDBPassword(String schema) {
        throw new IllegalStateException(NO_REPOSITORY);
    }
}
