/*
 * Wraps an atom selection so that callers reach it through getMainMoleculeGraph; it holds nothing
 * else.
 */
package beldetia.struc;

/**
 * The document of an editor's selection.
 */
public class MDocument {

    private final SelectionMolecule mainMoleculeGraph;

    public MDocument(SelectionMolecule mainMoleculeGraph) {
        this.mainMoleculeGraph = mainMoleculeGraph;
    }

    public SelectionMolecule getMainMoleculeGraph() {
        return mainMoleculeGraph;
    }
}
