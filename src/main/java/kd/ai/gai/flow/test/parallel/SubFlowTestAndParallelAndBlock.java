/*
 * Runs a flow that receives two integer lists, list and list1, splits at A into B0, and from B0
 * reaches BEG1 and BEG2, each of which begins an asynchronous section. Block B runs its children
 * once per element of list bound to e, printing e in B1 and doubling it in B2, and block BB does
 * the same over list1 through BB1 and BB2. C and C1 end the two sections and both lead to D, which
 * merges them and prints both lists. After execute returns, both lists are read back from the root
 * execution and printed.
 */
package kd.ai.gai.flow.test.parallel;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptApplication;
import kd.bos.dataentity.resource.ResManager;

public class SubFlowTestAndParallelAndBlock {

    public static void main(String[] args) throws Exception  {
    	SubFlowTestAndParallelAndBlock test = new SubFlowTestAndParallelAndBlock();
        test.test0();
    }

    public void test0() throws Exception {
    	
    	FlowBuilder builder = FC.getFactory().newInstance("id", "BLOCK");
    	
    	builder.variable("v0","list",ResManager.loadKDString("列表","SubFlowTestAndParallelAndBlock_15159103","ai-gai-flow"),DataTypes.listType(DataTypes.INTEGER));
    	builder.variable("v1","list1",ResManager.loadKDString("列表","SubFlowTestAndParallelAndBlock_15159103","ai-gai-flow"),DataTypes.listType(DataTypes.INTEGER)); 	
    	// The order of the addInput calls fixes which argument of execute each list receives: the
    	// first goes to list and the second to list1.
    	builder.addInput("list");
    	builder.addInput("list1");
    	
    	
    	NodeBuilder nodeStart = builder.node("A","start");
    	// A has no script; it only splits toward B0.
    	nodeStart.andSplit();
    	
    	NodeBuilder nodeBegin = builder.node("B0","Begin");
    	nodeBegin.biz(new ScriptApplication("println('nodeBegin async start...')"));
    	// B0 has no asyncBegin of its own; the sections start one step later at BEG1 and BEG2.
    	nodeBegin.multiChoice();
    	
    	NodeBuilder nodeBegin1 = builder.node("BEG1","Begin1");
    	nodeBegin1.biz(new ScriptApplication("println('nodeBegin1 async start...')"));
    	// Both branches copy both lists in, and each copies out only the list its block changes.
    	nodeBegin1.asyncBegin(TaskExecutor.INSTANCE.get(), new String[] {"list","list1"}, new String[] {"list"});
    	
    	NodeBuilder nodeBegin2 = builder.node("BEG2","Begin2");
    	nodeBegin2.biz(new ScriptApplication("println('nodeBegin2 async start...')"));
    	nodeBegin2.asyncBegin(TaskExecutor.INSTANCE.get(), new String[] {"list","list1"}, new String[] {"list1"});

    	
    	NodeBuilder node = builder.node("B","block");
    	// B runs its children for each element of list with the element bound to e; the last array
    	// names list as an output, the same in/out array pattern as asyncBegin.
    	node.childrenMultiInstance("list", "e", new String[0], new String[] {"list"});
     	node.node("B1","B1").biz(new ScriptApplication("println('e ='+ e)"));
     	node.node("B2","B2").biz(new ScriptApplication("e *= 2"));
    	
    	
    	NodeBuilder nodeBlock1 = builder.node("BB","block1");
    	// BB repeats B's pattern over list1, with its own children BB1 and BB2 reusing the element
    	// name e.
    	nodeBlock1.childrenMultiInstance("list1", "e", new String[0], new String[] {"list1"});
     	nodeBlock1.node("BB1","BB1").biz(new ScriptApplication("println('e ='+ e)"));
     	nodeBlock1.node("BB2","BB2").biz(new ScriptApplication("e *= 2"));
    	
    	
    	
    	NodeBuilder nodeEnd = builder.node("C","end");
    	nodeEnd.biz(new ScriptApplication("println('list=' + list);println('list1=' + list1)"));
    	nodeEnd.asyncEnd();
    	// C and C1 each end one asynchronous branch and each merges a single incoming transition
    	// before both lead to D, which merges the two.
    	nodeEnd.andMerge();
  
    	NodeBuilder nodeEnd1 = builder.node("C1","end1");
    	nodeEnd1.biz(new ScriptApplication("println('list=' + list);println('list1=' + list1)"));
    	nodeEnd1.asyncEnd();
    	nodeEnd1.andMerge();

    	

    	NodeBuilder nodeOver = builder.node("D","over");
    	nodeOver.biz(new ScriptApplication("println('list=' + list);println('list1=' + list1)"));
    	// D is the and-merge for t4 from C and t41 from C1, so it is the point where both lists
    	// are printed together.
    	nodeOver.andMerge();
    	
    	
    	builder.transition("t1",null,"A","B0", Transition.Type.NORMAL) ;
    	builder.transition("tbeg1",null,"B0","BEG1", Transition.Type.NORMAL) ;
    	builder.transition("tbeg2",null,"B0","BEG2", Transition.Type.NORMAL) ;
    	builder.transition("tb",null,"BEG1","B", Transition.Type.NORMAL) ;
    	builder.transition("tbb",null,"BEG2","BB", Transition.Type.NORMAL) ;

    	
    	builder.transition("t3",null,"B","C", Transition.Type.NORMAL) ;
    	builder.transition("t31",null,"BB","C1", Transition.Type.NORMAL) ;
    	builder.transition("t4",null,"C","D", Transition.Type.NORMAL) ;
    	builder.transition("t41",null,"C1","D", Transition.Type.NORMAL) ;
    	
    	// t5 and t51 order each block's children, so every element is printed before it is
    	// doubled.
    	builder.transition("t5",null,"B1","B2", Transition.Type.NORMAL) ;
    	builder.transition("t51",null,"BB1","BB2", Transition.Type.NORMAL) ;
    	
        Flow flow = builder.end();
        System.out.println(flow.dumpDiagram());
        FlowRuntime process = flow.newInstance();
        // The lists [1, 2] and [3, 4] fill list and list1; if the doubled elements are written
        // back, the prints below show [2, 4] and [6, 8].
        process.execute(D.asList(1,2), D.asList(3,4));
        // Both lists are read from the root execution after execute returns, so they show the
        // values left once D has run.
        System.out.println("list="+process.getRootExecution().get("list"));
        System.out.println("list1="+process.getRootExecution().get("list1"));
    }
 
   

}
