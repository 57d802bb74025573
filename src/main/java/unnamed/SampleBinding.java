package unnamed;

/**
 * A sample reference that a name field can edit: bind shows the sample's name in the field, and
 * getValue gives the sample back under the name the field holds then.
 */
public class SampleBinding implements ValueBinder {
    public SetInfo sample;
    public SetMessageEditView view;

    @Override
    public void bind(SetMessageEditView view, SetInfo setInfo) {
        this.view = view;
        sample = setInfo;
        view.setText(setInfo.name);
    }

    @Override
    public SetInfo getValue() {
        if (view != null) {
            sample.name = view.getText().toString();
        }
        return sample;
    }
}
