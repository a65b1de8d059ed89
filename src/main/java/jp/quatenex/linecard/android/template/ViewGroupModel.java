/*
 * Model for a container element: a ViewModel that also holds an ordered list of child models.
 * TemplateModel reads the children by index during its tree walks, and clone copies them deeply.
 */
package jp.quatenex.linecard.android.template;

import java.util.ArrayList;
import java.util.List;

/**
 * テンプレ構造中にある、ViewGroup属性要素に対するデータモデルクラス。
 */
public class ViewGroupModel extends ViewModel implements Cloneable {

    /** このグループに含まれる子 */
    private List<ViewModel> children;

    public ViewGroupModel(int id) {
        super(id);
        this.children = new ArrayList<ViewModel>();
    }

    public void addChild(ViewModel vm) {
        this.children.add(vm);
    }

    public ViewModel getChildAt(int index) {
        return this.children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The list is copied, then each slot is replaced by that child's own clone, recursing into
        // nested groups. Without the replacement the copy would share child models, so scaling the
        // copy would also move the original's views.
        ViewGroupModel obj = (ViewGroupModel)super.clone();
        synchronized (children) {
            obj.children = (List<ViewModel>)((ArrayList<ViewModel>)children).clone();
            for (int i = 0; i < children.size(); i++) {
                ViewModel model = children.get(i);
                obj.children.set(i, (ViewModel)model.clone());
            }
        }
        return obj;
    }
}
