/*
 * Single no-argument callback an implementer receives when a fragment becomes visible.
 */
package ie.bradaria.daesu.puddle.interfaces;

public interface ProjectListFragmentInterface {
    void fragmentBecameVisible();
}
