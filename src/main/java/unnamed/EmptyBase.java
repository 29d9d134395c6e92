/*
 * An abstract base with no state; its int constructor ignores the argument.
 */
package unnamed;

public abstract class EmptyBase {

     public EmptyBase() {
         super();
     }

     public EmptyBase(int value) {
     }
}
