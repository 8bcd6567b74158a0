/*
 * Tree of nodes whose visible descendants are mirrored into one flat list held by a shared
 * RootNode. Every node in a tree points to the same root. setChildren wires each child's parent,
 * depth and index and inserts the children into root.nodes. setExpanded inserts or removes a
 * subtree, and index shifts keep each later node's position in step with the list. When the root
 * is ready, selection cascades down and clears ancestors; otherwise it acts as single selection
 * over the list. Each change to the list or to selection calls the root's callback.
 */
package app.order;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pricing.Callback;

//创建树结构
public class TreeNode<T>{
    private boolean expanded;
    private boolean selected;

    /** 父结点  */
    private TreeNode<T> parent;

    /** 子结点  */
    private List<TreeNode<T>> children = null;

    /** 保存数据  */
    private final T value;

    /** 深度  */
    private int depth = 0;

    /** 全局整个树的root  */
    private RootNode<T> root;

    /** 节点在当前列表中的位置  */
    private int index = -1;

    /** 结点状态监听器  */
    interface StateListener {
        /**
         * 结点状态改变后，返回其状态  */
        void onChanged(boolean val);
    }

    private CheckedListener checkListener;

    private ExpandedListener expandListener;

    interface CheckedListener extends StateListener {
    }

    interface ExpandedListener extends StateListener {
    }

    /**
     *构造函数，结点初始就绑定Value
     */
    public TreeNode(T value) {
        this.value = value;
    }

    /** 可能的子节点个数修改  */
    private void fireChanged() {
        // Reads root, so a node must have one (from setChildren or by being a RootNode) before
        // anything fires.
        if (root.callback != null) {
            root.callback.invoke();
        }
    }

    /**
     * 更新起始到终止位置的索引值
     * @param start 起始位置
     * @param end 终止位置
     * @param offset 偏移量
     */
    private void updateIndices(int start, int end, int offset) {
        // start is inclusive and end exclusive, as in subList. For example, start 3, end 6 and
        // offset 2 move the nodes at 3..5 two places on.
        for(TreeNode node: root.nodes.subList(start, end)) {
            node.index += offset;
        }
    }

    /** 关键函数：在position的位置，插入所有结点  */
    private void insertChildren(int position, Collection<TreeNode<T>> insert) {
        // A position past the end appends, where addAll(int, ...) would throw.
        if(position > root.nodes.size()) {
            root.nodes.addAll(insert);
        }else{
            // For example, inserting 2 nodes at 4 into a list of 10 adds 2 to the indices of the
            // nodes now at 6..11.
            root.nodes.addAll(position, insert);
            // 改变position之后的结点index
            updateIndices(position + insert.size(), root.nodes.size(), insert.size());
        }
        fireChanged();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TreeNode) {
            TreeNode other = (TreeNode) o;
            // Nodes are equal when both have or both lack children, their values match (null-safe)
            // and, if they have children, the child lists are equal, which recurses. Parent, index
            // and flags are ignored.
            boolean equalsHas = hasChildren() == other.hasChildren();
            if (equalsHas) {
                boolean equalsValue = false;
                if (value == null) {
                    equalsValue = other.value == null;
                } else {
                    equalsValue = value.equals(other.value);
                }
                if (equalsValue && hasChildren()) {
                    equalsValue = children.equals(other.getChildren());
                }
                return equalsValue;
            }
            return equalsHas;
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public int getDepth() {
        return depth;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;

        //若隶属于多选树，则选中后，子节点和父节点都应该收到影响
        if(root.isReady()) {
            if(hasChildren()){
                for(TreeNode<T> child: children) {
                    // The recursion reaches grandchildren, and each of them fires its own listener
                    // and the callback.
                    child.setSelected(selected);
                }
            }
            if(!selected) {//不选中时，父节点一定会受到影响
                TreeNode<T> parent = this.parent;
                while(parent != null) {
                    // Ancestors are cleared directly, without firing their listeners or the
                    // callback.
                    parent.selected = false;
                    parent = parent.parent;
                }
            }
        }else{
            for(TreeNode node: root.nodes) {
                node.selected = node == this;
            }
        }

        if(checkListener != null) {
            checkListener.onChanged(selected);
        }
        fireChanged();
    }

    /** 获取子结点  */
    public List<TreeNode<T>> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    public T getValue() {
        return value;
    }

    /** 移除子结点  */
    public void removeChildren() {
        if(hasChildren()){
            for(TreeNode<T> node: children) {
                // Searched by identity rather than equals, since structurally equal nodes
                // elsewhere would match. Each removal shifts every later index down by one.
                for(int i = 0; i < root.nodes.size(); ++i) {
                    if(root.nodes.get(i) == node) {
                        root.nodes.remove(i);
                        updateIndices(i, root.nodes.size(), -1);
                        break;
                    }
                }
            }

            // Descendants are collapsed recursively and deselected. Their expanded flags stay set,
            // so a later expandChildren reopens them.
            for(TreeNode node: children) {
                node.selected = false;
                node.removeChildren();
            }
            fireChanged();
        }
    }

    /** 展开子结点  */
    public void expandChildren() {
        if(hasChildren()){
            // Children go right after this node, and their indices are reassigned afterwards
            // because insertChildren only shifts the nodes behind them. Expanded children then
            // insert their own children after themselves.
            insertChildren(index + 1, children);
            for(int i = 0; i < children.size(); ++i) {
                children.get(i).index = index + 1 + i;
            }
            for(TreeNode<T> child: children) {
                if(child.isExpanded()) {
                    child.expandChildren();
                }
            }
            fireChanged();
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public TreeNode<T> getParent() {
        return parent;
    }

    /** 添加子节点  */
    public void setChildren(List<TreeNode<T>> children) {
        this.children = (List)children;
        // For example, a node at index 4 and depth 1 gives its children indices 5, 6, ... and
        // depth 2. The children are inserted into the flat list at once, whether or not this node
        // is expanded.
        int index = this.index + 1;//子节点的起始位置
        int depth = this.depth + 1;//子节点的深度
        // A plain node without a root gets a fresh RootNode with a null value, so a detached
        // subtree gets its own flat list.
        if(!(RootNode.class.isInstance(this)) && root == null){
            root = new RootNode<>(null);
        }
        for(int i = 0; i < children.size(); ++i) {
            TreeNode child = (TreeNode) children.get(i);
            child.root = root;
            child.parent = this;
            child.depth = depth;
            child.index = index + i;
        }
        insertChildren(index, children);
    }

    /** 改变状态：展开或则收起该节点  */
    public void setExpanded(boolean isExpand) {
        // The listener hears the new state before the flat list changes.
        this.expanded = isExpand;

        if (expandListener != null) {
            expandListener.onChanged(isExpand);
        }

        if(isExpand){
            expandChildren();
        }else{
            removeChildren();
        }
    }

    public static final class RootNode<T> extends TreeNode<T> {
        /**
         * The root never adds itself, and its index stays -1, so its children start at index 0.
         */
        List<TreeNode<T>> nodes;
        private Callback callback;
        /**
         * Starts false, which keeps setSelected in single-selection mode until setReady(true).
         */
        private boolean ready;

        public void setReady(boolean ready) {
            this.ready = ready;
        }

        public boolean isReady() {
            return this.ready;
        }

        public List<TreeNode<T>> getNodes() {
            return nodes;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        public RootNode(T value) {
            super(value);
            nodes = (List<TreeNode<T>>) new ArrayList<TreeNode<T>>();
            ready = false;
            // The root points to itself, so setChildren and fireChanged called on it use its own
            // list and callback.
            super.root = this;
        }
    }
}
