/*
 * Prepares a node whose children work on elements of a collection (split) variable. The
 * constructor builds a group scope holding untyped shadow variables for the split element and for
 * each return value, plus an integer count variable on the node. apply needs at least one child;
 * it resolves the outer variables, types the shadows, maps shadows to outer returns through the
 * node output, and moves every child into the scope. Finally it inserts the
 * StartSubNodes4MultiInst command, which carries all of these.
 */
package kd.ai.gai.flow.flow.core.i.pattern;

import kd.ai.gai.flow.dt.CollectionDataType;
import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.flow.core.i.c.composite.StartSubNodes4MultiInst;
import kd.ai.gai.flow.flow.core.i.model.GroupImpl;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.Output;
import kd.ai.gai.flow.flow.core.i.model.Pattern;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.bos.dataentity.resource.ResManager;

/**
 * <h3>ChildrenMultiInstance Pattern</h3><br/>
 * 对多值变量的每个元素执行相同的组逻辑，并且返回一个list 取代原来的多值变量。<br/>
 * 可以这样理解： 子节点与当前节点看做一个fork节点，然后执行多次，最后回到当前的节点上。 <br/>
 *
 * 警告：要正常运行需要满足下列条件：<p/>
 * 1.子节点必须合并到一个节点（它的下游节点） <br/>
 * 2.子节点的流程在运行的过程中不能修改输入参数的值  <br/>
 * 3.子节点的流程在运行的过程中不能修改分割变量的值  <br/>
 */
public class ChildrenMultiInstance extends Pattern {

  public final static String NAME = "children-multi-instance";

  /**
   * Shadows, scope and count variable are built from this node, while apply resolves outer
   * variables on the node it is given.
   */
  private NodeImpl node;
  private GroupImpl scope;

  // 分割变量在外面
  private VariableImpl splitVar;
  // 分割变量的影子在里面
  private VariableImpl splitShadow;

  // 返回的变量在外面
  private VariableImpl[] returnVars;
  // 返回的变量的影子在里面
  private VariableImpl[] returnShadows;

  private VariableImpl[] paramVars;

  // 分割变量名称
  private String splitVarName;
  /**
   * Name of the split shadow inside the scope; the four-argument constructor makes it equal to
   * splitVarName.
   */
  private String innerSplitVarName;

  private String[] returnVarNames;
  private String[] paramVarNames;

  /**
   * Integer variable with id "$count@" plus the node id, registered on every return variable and
   * passed to the command.
   */
  private VariableImpl countVar;

  public ChildrenMultiInstance(NodeImpl node, String splitVar, String[] paramVars, String[] returnVars) {
    this(node, splitVar, splitVar, paramVars, returnVars);
  }

  public ChildrenMultiInstance(NodeImpl node, String splitVar, String innerSplitVar, String[] paramVars, String[] returnVars) {
    super(700, "CALL_CHILDREN", "CALL_CHILDREN");
    this.node = node;
    this.splitVarName = splitVar;
    this.innerSplitVarName = innerSplitVar;
    // Null name arrays become empty ones, so the later loops simply do nothing.
    this.returnVarNames = (returnVars == null) ? new String[0] : returnVars;
    this.paramVarNames = (paramVars == null) ? new String[0] : paramVars;
    createScopeAndShadows();
    createCountVar();
  }

  private void createScopeAndShadows() {
    createGroupAndSplitVarShadow();
    createReturnVarShadow(scope);
  }

  private void createCountVar() {
    /// 创建count变量
    String name = "$count";
    String id = "$count@" + node.getId();
    countVar = node.addVariable(id, name, name, DataTypes.INTEGER);
  }

  private void createReturnVarShadow(GroupImpl scope) {
    returnShadows = new VariableImpl[returnVarNames.length];
    // create return wrap variables
     for (int i = 0; i < returnVarNames.length; i++) {
      // 分割变量作为返回值出现时， 需要和原本的那个分割变量进行重新联结
      if (returnVarNames[i].equals(splitVarName)) {
         // When the split variable is also returned, both uses share one inner variable, and
         // setReturnVars later sets its type.
         returnShadows[i] = splitShadow;
      } else {
        String name = returnVarNames[i];
        // Example: return "total" on node "n1" gets id "total@n1"; its type stays null until
        // setReturnVars.
        String id = name + "@" + node.getId();
        returnShadows[i] = scope.addVariable(id, name, name, null);
      }
    }
  }

  private void createGroupAndSplitVarShadow() {
    scope = new GroupImpl(node.getFlow(), "sg-" + node.getId(), "children-split:" + node);
    // no datatype is assigned to the split shadow here;
    // it is set from the split variable's element type when the pattern is applied.

    // setup wrap variables
    String id = splitVarName + "@" + node.getId();
    // The id uses the outer name but the variable takes the inner one: split "orders", inner
    // "order" and node "n1" give id "orders@n1" named "order".
    String name = innerSplitVarName;
    splitShadow = scope.addVariable(id, name, name, null);
  }

  private void checkAndSetVariables(NodeImpl node) {

    splitVar = node.retrieveVariable(splitVarName);
    // A non-collection split variable throws here, before return variables, shadow types or
    // parameters are set.
    if (!(splitVar.getType() instanceof CollectionDataType)) {
      throw new IscBizException(String.format(ResManager.loadKDString("节点（%1$s）的主变量（%2$s）类型不是多值变量！",
          "ChildrenMultiInstance_0", "ai-gai-flow", new Object[0]),  node, splitVar));
    }

    // return vars
    setReturnVars(node);

    // Must follow setReturnVars: if the split variable is also returned, the shared shadow is
    // already typed and this step leaves it alone.
    setSplitShadowType();

    setParamVars(node);

  }

  private void setParamVars(NodeImpl node) {
    paramVars = new VariableImpl[paramVarNames.length];
    for (int i = 0; i < paramVars.length; i++) {
      paramVars[i] = node.retrieveVariable(paramVarNames[i]);
    }
  }

  /**
   * 分割变量没有作为返回值出现时，影子变量的类型是空的。<br/>
   * 这里将其设置为分割变量的元素类型。
   */
  private void setSplitShadowType() {
    if (splitShadow.getType() == null) {
      CollectionDataType c = (CollectionDataType) splitVar.getType();
      splitShadow.setType(c.getElementType());
    }
  }
  // 由于返回值是多个的，所以外部的类型是多值回来的，即list变量，但是内部的类型是变量本身的。
  private void setReturnVars(NodeImpl node) {
    returnVars = new VariableImpl[returnVarNames.length];
    for (int i = 0; i < returnVars.length; i++) {
      returnVars[i] = node.retrieveVariable(returnVarNames[i]);
      // 注册计数变量
      returnVars[i].register(countVar);
      DataType type = returnVars[i].getType();
      // Example: a list-of-integer return variable gives its shadow the integer type; a
      // non-collection type is used unchanged.
      if (type instanceof CollectionDataType) {
        type = ((CollectionDataType) type).getElementType();
      }
      returnShadows[i].setType(type);
    }
  }

  /**
   * The steps after the check must stay in this order, because the output and the command both use
   * the variables and shadow types it sets.
   */
  @Override
  public void apply(NodeImpl node) {
    // 检测是否有子节点
    if (node.getChildrenCount() == 0) {
      throw new IscBizException(String.format(ResManager.loadKDString("节点(%s)没有子节点！",
          "ChildrenMultiInstance_1", "ai-gai-flow", new Object[0]), node));
    }

    checkAndSetVariables(node);

    createOutput(node);

    childrenJoinGroup(node);

    insertCommand(node);
  }

  private void insertCommand(NodeImpl node) {
    node.insert(new StartSubNodes4MultiInst(node, splitVar, splitShadow, paramVars, returnVars, countVar));
  }

  private void childrenJoinGroup(NodeImpl node) {
    // Each child joins the group that holds the shadow variables.
    for (NodeImpl child : node.getChildren()) {
      child.join(scope);
    }
  }

  // 将组内的影子变量输出到外部的返回变量
  private void createOutput(NodeImpl node) {
    // Shadows and outer return variables pair by index, since both arrays follow returnVarNames.
    node.setOutput(new Output(returnShadows, returnVars));
  }
}
