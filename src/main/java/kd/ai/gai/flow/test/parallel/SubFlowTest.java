/*
 * Runs a three-node flow in which A sets x to 0, B calls a subflow, and C prints x. The subflow is
 * built on demand by an anonymous SubFlowLoader: it declares v as both input and output and adds 3
 * to it in its node B. B's call passes x in and copies it back, so C prints x = 3 if the value
 * returned as v lands in x.
 */
package kd.ai.gai.flow.test.parallel;

import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.plugin.SubFlowLoader;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptApplication;

public class SubFlowTest {

    public static void main(String[] args) throws Exception  {
    	SubFlowTest test = new SubFlowTest();
        test.test0();
    }

    public void test0() throws Exception {
    	
   
    	FlowBuilder builder = FC.getFactory().newInstance("id", "BLOCK");
    	
    	// x is the only outer variable; the call at B names it in both its input and output
    	// arrays.
    	builder.variable("v0","x","var", DataTypes.INTEGER);
    	
    	builder.node("A","start").biz(new ScriptApplication("x=0"));
    	
    	// getFlow ignores the calling Execution and builds a new subflow with its own FlowBuilder
    	// on each call.
    	builder.node("B","call").call(new SubFlowLoader() {
			@Override
			public Flow getFlow(Execution parent) {
				FlowBuilder builder = FC.getFactory().newInstance("sub", "SUBFLOW");
				builder.variable("v0","v","var", DataTypes.INTEGER);
				// Declaring v as both input and output lets the outer x flow in through v and the
				// changed v flow back out.
				builder.addInput("v");
				builder.addOutput("v");
		    	// Node ids A and B and transition id t1 repeat those of the outer flow, since the
		    	// subflow has its own builder.
		    	builder.node("A","sub-1");
		    	builder.node("B","sub-2").biz(new ScriptApplication("v=v+3"));
		    	builder.transition("t1",null,"A","B", Transition.Type.NORMAL) ;
		        return builder.end();
			}
    		
    	},new String[] {"x"},new String[] {"x"});
    	
    	// C runs after the call returns through t2, so it prints x after the subflow's change.
    	builder.node("C","end").biz(new ScriptApplication("println('x = '+x)"));
    	
    	
    	builder.transition("t1",null,"A","B", Transition.Type.NORMAL) ;
    	builder.transition("t2",null,"B","C", Transition.Type.NORMAL) ;
    	
        Flow flow = builder.end();
        System.out.println(flow.dumpDiagram());
        FlowRuntime process = flow.newInstance();
        process.execute();
    }
 
   

}
