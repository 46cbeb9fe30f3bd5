/*
 * Builds and runs a flow whose nine nodes each sleep, increment the integer variable v and print
 * it, so the output shows the order in which branches run. Node a fans out to c, bb and b. b is an
 * and-split that opens an asynchronous section passing v in and out, then fans out to b1, b2 and
 * b3, which all lead to d. d closes that section with a smart merge, while c and bb each open and
 * close a section of their own with no variables. e, an and-merge, joins the paths from d, c and
 * bb, and the diagram is printed before one instance is executed.
 */
package kd.ai.gai.flow.test.parallel;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptApplication;
import kd.bos.dataentity.resource.ResManager;

public class AndSplitTest3ParallelSub {

    /**
     * Creates the test and runs test0, so the scenario can be started as a plain program.
     */
    public static void main(String[] args) throws Exception  {
        AndSplitTest3ParallelSub test = new AndSplitTest3ParallelSub();
        test.test0();
    }

    public void test0() throws Exception {
    	
    	FlowBuilder builder = FC.getFactory().newInstance("test","test");
    	
    	// v is declared at flow level, where every node script reads and increments it and the
    	// asynchronous sections name it.
    	builder.variable("v", "v", "v", DataTypes.INTEGER);
    	
    	// a has no script and serves only as the source of transitions t4, t9 and t1.
    	builder.node("a", "A");
    	
    	NodeBuilder nodeB = builder.node("b", "B");
    	// B sleeps before incrementing, while B1, B2 and B3 increment first and then sleep; each
    	// script text has its own resource key, _0 through _7 in this file.
    	nodeB.biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am B.v=' + v);","AndSplitTest3ParallelSub_0","ai-gai-flow")));
    	nodeB.andSplit();
    	// The two {"v"} arrays list v as both passed into and back out of the asynchronous section
    	// that starts here.
    	nodeB.asyncBegin(TaskExecutor.INSTANCE.get(), new String[] {"v"},new String[] {"v"});
 
    	builder.node("b1", "B1")
    	     .biz(new ScriptApplication(ResManager.loadKDString("v++;Sleep(1秒);print('----> i am B1.v=' + v);","AndSplitTest3ParallelSub_1","ai-gai-flow")));
    	 
    	NodeBuilder nodeB2 = builder.node("b2", "B2");
    	nodeB2.biz(new ScriptApplication(ResManager.loadKDString("v++;Sleep(1秒);print('----> i am B2.v=' + v);","AndSplitTest3ParallelSub_2","ai-gai-flow")));
    	
    	NodeBuilder nodeB3 = builder.node("b3", "B3");
    	nodeB3.biz(new ScriptApplication(ResManager.loadKDString("v++;Sleep(1秒);print('----> i am B3.v=' + v);","AndSplitTest3ParallelSub_3","ai-gai-flow")));
    	
    	NodeBuilder nodeC = builder.node("c", "C");
    	nodeC.biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am C.v=' + v);","AndSplitTest3ParallelSub_4","ai-gai-flow")));
    	// c begins and ends its own asynchronous section on the same node, and its variable arrays
    	// are empty, unlike the {"v"} arrays at b.
    	nodeC.asyncBegin(TaskExecutor.INSTANCE.get(), new String[] {},new String[] {});
    	nodeC.asyncEnd();
    	
    	NodeBuilder nodeD = builder.node("d", "D");
    	nodeD.biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am D.v=' + v);","AndSplitTest3ParallelSub_5","ai-gai-flow")));
    	// d ends the section opened at b and is the smart merge for the three transitions arriving
    	// from b1, b2 and b3.
    	nodeD.asyncEnd();
    	nodeD.smartMerge();
    	
    	NodeBuilder nodeBB = builder.node("bb", "BB");
    	nodeBB.biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am BB.v=' + v);","AndSplitTest3ParallelSub_6","ai-gai-flow")));
    	nodeBB.asyncBegin(TaskExecutor.INSTANCE.get(), new String[] {},new String[] {});
    	nodeBB.asyncEnd();
    	
    	NodeBuilder nodeE = builder.node("e", "E");
    	nodeE.biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am E.v=' + v);","AndSplitTest3ParallelSub_7","ai-gai-flow")));
    	// e is the and-merge for t7 from d, t8 from c and t10 from bb.
    	nodeE.andMerge();
    	
    	
        builder.transition("t2","t","b","b1", Transition.Type.NORMAL);
        builder.transition("t3","t","b","b2", Transition.Type.NORMAL);
        builder.transition("t33","t","b","b3", Transition.Type.NORMAL);
        builder.transition("t4","t","a","c", Transition.Type.NORMAL);
        builder.transition("t5","t","b1","d", Transition.Type.NORMAL);
        builder.transition("t6","t","b2","d", Transition.Type.NORMAL);
        builder.transition("t63","t","b3","d", Transition.Type.NORMAL);
        builder.transition("t7","t","d","e", Transition.Type.NORMAL);
        builder.transition("t8","t","c","e", Transition.Type.NORMAL);
        builder.transition("t9","t","a","bb", Transition.Type.NORMAL);
        builder.transition("t10","t","bb","e", Transition.Type.NORMAL);
        // t1 from a to b is declared last, so the order of these calls is not the order of
        // execution.
        builder.transition("t1","t","a","b", Transition.Type.NORMAL);
        
        Flow flow = builder.end();
        // The diagram is printed before the run so the graph can be set beside the printed trace.
        System.out.println(flow.dumpDiagram());
        FlowRuntime runtime = flow.newInstance();
        runtime.execute();
        
    }
        
    
}
