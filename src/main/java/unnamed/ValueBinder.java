/*
 * Contract for binding a SetInfo into a SetMessageEditView and returning a value.
 */
package unnamed;

public interface ValueBinder {
    void bind(SetMessageEditView setMessageEditView, SetInfo setInfo);

    SetInfo getValue();
}
