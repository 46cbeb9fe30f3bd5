/*
 * Builds the same loop as the first loop test, A to BS to block B to BN, with t5 back to B while
 * i<3 and t6 on to C, under group G holding BS, B and BN. It differs in three places: B is also an
 * and-split, the asynchronous section begun at BS is ended at BN instead of C, and C has no script
 * and is only an and-merge. The micro-program dump and heading are printed before one instance
 * runs.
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

public class LoopFlowTest2 {

    public static void main(String[] args) throws Exception {
    	LoopFlowTest2 test = new LoopFlowTest2();
        test.test0();
    }

    public void test0() throws Exception {
    	
    	FlowBuilder builder = FC.getFactory().newInstance("id", "BLOCK");
    	
    	builder.node("A","start").biz(new ScriptApplication("print('----> execute node: A')"));
    	
    	NodeBuilder nodeBs = builder.node("BS","init");
    	nodeBs.biz(new ScriptApplication("print('----> execute node: BI');i=0;"));
    	nodeBs.andSplit();
    	nodeBs.asyncBegin(TaskExecutor.INSTANCE.get(), new String[] {}, new String[] {});
    	
    	NodeBuilder node = builder.node("B","block");
    	node.biz(new ScriptApplication("print('----> execute node: B');"));
    	// Unlike the first loop test, block B is marked as an and-split in addition to holding
    	// children B1 and B2, which t3 orders.
    	node.andSplit();
     	NodeBuilder nodeB1 = node.node("B1","B1");
     	nodeB1.biz(new ScriptApplication("print('----> execute node: B1');"));
    	NodeBuilder nodeB2 = node.node("B2","B2");
     	nodeB2.biz(new ScriptApplication("print('----> execute node: B2');"));
     	
     	
     	NodeBuilder nodeBn = builder.node("BN","next");
     	// BN increments the counter i that t5's condition i<3 tests; from i=0 it reaches 1, 2 and
     	// 3 over three passes.
     	nodeBn.biz(new ScriptApplication("++i"));
    	   	
    	NodeBuilder nodeC = builder.node("C","end");
    	// The asynchronous section begun at BS ends on BN, a member of group G and the source of
    	// the loop-back t5, rather than on C.
    	nodeBn.asyncEnd();
        // C has no script and no asyncEnd here; it is only the and-merge reached through t6.
        nodeC.andMerge();
        
        GroupBuilder group = builder.group("G","group");
        // i is declared on group G, and BS and BN are the only scripts that assign it.
        group.variable("v0","i","1",DataTypes.INTEGER);
        group.addMember("BS");
        group.addMember("B");
        group.addMember("BN");
        
   
    	builder.transition("t1",null,"A","BS", Transition.Type.NORMAL) ;
    	builder.transition("t2",null,"BS","B", Transition.Type.NORMAL) ;
    	builder.transition("t3",null,"B1","B2", Transition.Type.NORMAL) ;
    	builder.transition("t4",null,"B","BN", Transition.Type.NORMAL) ;
    	builder.transition("t5",null,"BN","B", Transition.Type.NORMAL).setCondition(new ScriptCondition("i<3")) ;
    	builder.transition("t6",null,"BN","C", Transition.Type.NORMAL) ;
    	
        Flow flow = builder.end();
      
        
        FlowRuntime process = flow.newInstance();
        System.out.println(flow.dumpMicroPrograms());
        // The heading is formatted from the resource text, with the two banner strings filling
        // %1$s and %2$s.
        System.out.println(ResManager.loadKDString("%1$s循环3次=%2$s","LoopFlowTest2_15159102","ai-gai-flow",
				new Object[] {"==============block","==============="}));
        process.execute();
        
    }
         
   

}
