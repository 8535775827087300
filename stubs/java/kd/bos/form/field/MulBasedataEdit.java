// Stand-in for the host platform: the editor of a field holding several base data references.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
