/*
 * Builds a looping flow: A leads to BS, BS to the block node B, whose children B1 and B2 run in
 * that order, then B leads to BN. From BN, t5 returns to B while the script condition i<3 holds,
 * and t6 goes on to C. BS sets i to 0, is an and-split and starts an asynchronous section, which C
 * ends as an and-merge. BS, B and BN are members of group G, which declares i. The micro-program
 * dump and a heading are printed before one instance runs.
 */
package kd.ai.gai.flow.test.parallel;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.GroupBuilder;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptApplication;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptCondition;
import kd.bos.dataentity.resource.ResManager;

public class LoopFlowTest {

    public static void main(String[] args) throws Exception {
    	LoopFlowTest test = new LoopFlowTest();
        test.test0();
    }

    public void test0() throws Exception {
    	
    	FlowBuilder builder = FC.getFactory().newInstance("id", "BLOCK");
    	
    	builder.node("A","start").biz(new ScriptApplication("print('----> execute node: A')"));
    	
    	NodeBuilder nodeBs = builder.node("BS","init");
    	// Resetting i to 0 here makes the loop count start from zero each time BS runs.
    	nodeBs.biz(new ScriptApplication("print('----> execute node: BI');i=0;"));
    	nodeBs.andSplit();
    	nodeBs.asyncBegin(TaskExecutor.INSTANCE.get(), new String[] {}, new String[] {});
    	
    	NodeBuilder node = builder.node("B","block");
    	node.biz(new ScriptApplication("print('----> execute node: B');"));
     	// B1 and B2 are created through node.node, which makes them children of block B rather
     	// than top-level nodes; t3 orders B1 before B2.
     	node.node("B1","B1").biz(new ScriptApplication("print('----> execute node: B1');"));
     	node.node("B2","B2").biz(new ScriptApplication("print('----> execute node: B2');"));
     	
     	
     	NodeBuilder nodeBn = builder.node("BN","next");
     	// BN's only work is to increment i, which is the loop counter tested by t5.
     	nodeBn.biz(new ScriptApplication("++i"));
    	   	
    	NodeBuilder nodeC = builder.node("C","end");
    	nodeC.asyncEnd();
        nodeC.andMerge();
        
        GroupBuilder group = builder.group("G","group");
        // i belongs to group G rather than to the flow; BS and BN, both members, are the scripts
        // that assign it.
        group.variable("v0","i","1",DataTypes.INTEGER);
        group.addMember("BS");
        group.addMember("B");
        group.addMember("BN");
        
   
    	builder.transition("t1",null,"A","BS", Transition.Type.NORMAL) ;
    	builder.transition("t2",null,"BS","B", Transition.Type.NORMAL) ;
    	builder.transition("t3",null,"B1","B2", Transition.Type.NORMAL) ;
    	builder.transition("t4",null,"B","BN", Transition.Type.NORMAL) ;
    	// Starting from i=0, BN raises i to 1, 2 and then 3, so i<3 holds after the first two
    	// passes and fails after the third, matching the three loops named in the heading.
    	builder.transition("t5",null,"BN","B", Transition.Type.NORMAL).setCondition(new ScriptCondition("i<3")) ;
    	builder.transition("t6",null,"BN","C", Transition.Type.NORMAL) ;
    	
        Flow flow = builder.end();
      
        
        FlowRuntime process = flow.newInstance();
        System.out.println(flow.dumpMicroPrograms());
        // The heading is formatted from the resource text, with the two banner strings filling
        // %1$s and %2$s.
        System.out.println(ResManager.loadKDString("%1$s循环3次=%2$s","LoopFlowTest_15159101","ai-gai-flow",new Object[] {"==============block","==============="}));
        process.execute();
        
    }
         
   

}
