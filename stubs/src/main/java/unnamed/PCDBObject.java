// Stand-in for outside code that no registry serves: PCDBObject, the database object carried by
// edu.mitetix.compbio.disease.db.DatabaseEvent and DatabaseUpdateEvent. Its real package name was
// lost (the project imports it as unnamed.PCDBObject); the project calls none of its members.
package unnamed;

/**
 * An object of the disease database, carried as the payload of a database event.
 */
public class PCDBObject {
}
