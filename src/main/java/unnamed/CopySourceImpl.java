package unnamed;

/**
 * A pattern that is only geometry, with no lanes and no track: the pattern-settings page works out
 * a time signature's rate, width and bar count in it.
 */
public class CopySourceImpl extends CopySource {

    public CopySourceImpl() {
        super(null, null);
    }

    @Override
    public ParamRef[] lanes() {
        return new ParamRef[0];
    }

    @Override
    public int target() {
        return -1;
    }
}
