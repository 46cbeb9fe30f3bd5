/*
 * A sets x to 0 and, as an and-split, leads to B0, which begins an asynchronous section passing x
 * in and out and is marked as a multi-choice toward B and B1. B and B1 each call their own
 * subflow, which maps x to v and adds 3 or 6 to it, printing a label that identifies the caller. C
 * ends the section, and-merges the two paths through t4 and t5, and prints x. The diagram is
 * printed before one instance runs.
 */
package kd.ai.gai.flow.test.parallel;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.plugin.SubFlowLoader;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptApplication;

public class SubFlowTestAndParallel {

    public static void main(String[] args) throws Exception  {
    	SubFlowTestAndParallel test = new SubFlowTestAndParallel();
        test.test0();
    }

    public void test0() throws Exception {
    	
    	FlowBuilder builder = FC.getFactory().newInstance("id", "BLOCK");
    	
    	builder.variable("v0","x","var", DataTypes.INTEGER);
    	
    	NodeBuilder nodeA = builder.node("A","start");
    	nodeA.biz(new ScriptApplication("x=0"));
    	nodeA.andSplit();
    	
    	NodeBuilder nodeBegin = builder.node("B0","Begin");
    	nodeBegin.biz(new ScriptApplication("println('async start...')"));
    	// The {"x"} arrays name x as passed into and back out of the asynchronous section that
    	// starts at B0.
    	nodeBegin.asyncBegin(TaskExecutor.INSTANCE.get(), new String[] {"x"}, new String[] {"x"});
    	// B0's outgoing transitions t2 and t3 carry no conditions, so the multi-choice has no
    	// script deciding between B and B1.
    	nodeBegin.multiChoice();
    	

    	NodeBuilder nodeB = builder.node("B","call");
    	// getFlow ignores the calling Execution and builds a new subflow on each call; its v is
    	// both input and output so x can flow through it.
    	nodeB.call(new SubFlowLoader() {
			@Override
			public Flow getFlow(Execution parent) {
				FlowBuilder builder = FC.getFactory().newInstance("sub", "SUBFLOW");
				builder.variable("v0","v","var", DataTypes.INTEGER);
				builder.addInput("v");
				builder.addOutput("v");
		    	builder.node("A","sub-1");
		    	builder.node("B","sub-2").biz(new ScriptApplication("v=v+3;println('B v = ' + v)"));
		    	builder.transition("t1",null,"A","B", Transition.Type.NORMAL) ;
		        return builder.end();
			}
    		
    	},new String[] {"x"},new String[] {"x"});
    	
    	
    	NodeBuilder nodeB1 = builder.node("B1","call1");
    	// This loader matches the one for B except for adding 6 and printing 'B1', so the trace
    	// shows which call ran.
    	nodeB1.call(new SubFlowLoader() {
			@Override
			public Flow getFlow(Execution parent) {
				FlowBuilder builder = FC.getFactory().newInstance("sub", "SUBFLOW");
				builder.variable("v0","v","var", DataTypes.INTEGER);
				builder.addInput("v");
				builder.addOutput("v");
		    	builder.node("A","sub-1");
		    	builder.node("B","sub-2").biz(new ScriptApplication("v=v+6;println('B1 v = ' + v)"));
		    	builder.transition("t1",null,"A","B", Transition.Type.NORMAL) ;
		        return builder.end();
			}
    		
    	},new String[] {"x"},new String[] {"x"});
    	
    	NodeBuilder nodeC = builder.node("C","end");
    	nodeC.biz(new ScriptApplication("println('x = '+x);println('async end')"));
    	nodeC.asyncEnd();
    	// C closes the asynchronous section opened at B0 and is the and-merge for t4 from B and t5
    	// from B1.
    	nodeC.andMerge();
    	
    	
    	builder.transition("t1",null,"A","B0", Transition.Type.NORMAL) ;
    	builder.transition("t2",null,"B0","B", Transition.Type.NORMAL) ;
    	builder.transition("t3",null,"B0","B1", Transition.Type.NORMAL) ;
    	builder.transition("t4",null,"B","C", Transition.Type.NORMAL) ;
    	builder.transition("t5",null,"B1","C", Transition.Type.NORMAL) ;
    	
        Flow flow = builder.end();
        System.out.println(flow.dumpDiagram());
        FlowRuntime process = flow.newInstance();
        process.execute();
    }
 
   

}
