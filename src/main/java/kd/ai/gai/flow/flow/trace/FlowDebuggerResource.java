/*
 * Presents a flow to a debugger as numbered text lines and keeps the breakpoints set on them. The
 * LineCollector builds the lines on first use, and they are cached with a hint line added at the
 * end. Each breakpoint is stored under the line's executable and instruction pointer (ip) and maps
 * back to its 1-based line number. During a run, hasBreakpoint and getLine(Execution) look up the
 * same two keys, taken from the execution's define and ip.
 */
package kd.ai.gai.flow.flow.trace;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.flow.debugger.DebuggableResource;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.i.model.AbstractExecutable;
import kd.bos.dataentity.resource.ResManager;

public class FlowDebuggerResource implements DebuggableResource {

    private Flow flow;

    private LineCollector collector;

    private List<Line> lines;

    /**
     * Maps each executable to an inner map from ip to the 1-based line number. It stays null until
     * the first successful attach.
     */
    private Map<AbstractExecutable, Map<Integer, Integer>> breakpoints;

    public FlowDebuggerResource( Flow flow, LineCollector collector ) {
        this.flow = flow;
        this.collector = collector;
    }

    @Override
    public String getResourceId() {
        return flow.getId();
    }

    @Override
    public String getLine( int line ) {
        List<Line> lines = getLines();
        // Line numbers are 1-based, so 0 or anything above getLineCount makes List.get throw
        // IndexOutOfBoundsException.
        Line entry = lines.get( line - 1 );
        StringBuilder sb = new StringBuilder();
        // Two spaces per tab level, so a line with tab 3 starts with six spaces.
        for ( int i = 0; i < entry.getTab(); i++ ) {
            sb.append( "  " );
        }
        sb.append( entry.getText() );
        return sb.toString();
    }

    private List<Line> getLines() {
        // The lines are built once and then reused, so line numbers stay stable while breakpoints
        // refer to them.
        List<Line> lines = this.lines;
        if ( lines == null ) {
            lines = collector.collectLines( flow );
            // The hint line is added last at tab 0, so it is always the final line.
            lines.add( new Line( ResManager.loadKDString( "// 在“表达式”输入 #vars 查询流程变量列表", "FlowDebuggerResource_0", "ai-gai-flow", new Object[ 0 ] ), 0 ) );
            this.lines = lines;
        }
        return lines;
    }

    @Override
    public int getLineCount() {
        return getLines().size();
    }

    @Override
    public Set<Integer> collectBreakpoints() {
        if ( this.breakpoints == null ) {
            return Collections.emptySet();
        }
        // Builds a new set each call holding the line numbers from every executable's map.
        HashSet<Integer> breakpoints = new HashSet<Integer>();
        for ( Map<Integer, Integer> lineMap : this.breakpoints.values() ) {
            breakpoints.addAll( lineMap.values() );
        }
        return breakpoints;
    }

    @Override
    public boolean attachBreakpoint( int line ) {
        List<Line> lines = getLines();
        Line target = lines.get( line - 1 );
        AbstractExecutable executable = target.getExecutable();
        // A line with no executable cannot hold a breakpoint, so nothing is recorded and false
        // tells the caller.
        if ( executable == null ) {
            return false;
        }
        target.onAttachBreakpoint();
        Map<AbstractExecutable, Map<Integer, Integer>> breakpoints = this.breakpoints;
        if ( breakpoints == null ) {
            breakpoints = this.breakpoints = new HashMap<>();
        }
        Map<Integer, Integer> lineMap = breakpoints.get( executable );
        if ( lineMap == null ) {
            lineMap = new HashMap<>();
            breakpoints.put( executable, lineMap );
        }
        // Keyed by ip, so attaching the same line again only overwrites its entry.
        lineMap.put( target.getIp(), line );
        return true;
    }

    @Override
    public void detachBreakpoint( int line ) {
        Map<AbstractExecutable, Map<Integer, Integer>> breakpoints = this.breakpoints;
        // With nothing ever attached, it returns before loading lines or calling
        // onDetachBreakpoint.
        if ( breakpoints == null ) {
            return;
        }
        List<Line> lines = getLines();
        Line target = lines.get( line - 1 );
        target.onDetachBreakpoint();
        Map<Integer, Integer> lineMap = breakpoints.get( target.getExecutable() );
        if ( lineMap != null ) {
            lineMap.remove( target.getIp() );
        }
    }

    public boolean hasBreakpoint( Execution e ) {
        Map<AbstractExecutable, Map<Integer, Integer>> breakpoints = this.breakpoints;
        if ( breakpoints == null ) {
            return false;
        }
        Map<Integer, Integer> lineMap = breakpoints.get( e.getDefine() );
        if ( lineMap == null ) {
            return false;
        }
        // Uses the same keys as attachBreakpoint: the execution's define first, then its ip.
        return lineMap.containsKey( e.getIp() );
    }

    /**
     * Returns the stored line for the execution's define and ip, or 0 when none exists; real lines
     * start at 1, so 0 means no breakpoint.
     */
    public int getLine( Execution e ) {
        if ( breakpoints == null ) {
            return 0;
        }
        Map<Integer, Integer> lineMap = breakpoints.get( e.getDefine() );
        if ( lineMap == null ) {
            return 0;
        }
        Integer line = lineMap.get( e.getIp() );
        return line == null ? 0 : line;
    }

    public void attachBreakpoint( FlowRuntime runtime ) {
        List<Line> lines = getLines();
        // When not suspended, it breaks on the first line whose executable is the same object as
        // the next execution's define. If no line matches, index ends at the line count and the
        // last line is tried. When suspended, it tries every line, and lines without an executable
        // are refused by attachBreakpoint.
        if ( !runtime.isSuspended() ) {
            Object define = runtime.getNext().getDefine();
            int index = 0;
            for ( Line line : lines ) {
                index++;
                if ( line.getExecutable() == define ) {
                    break;
                }
            }
            attachBreakpoint( index );
        } else {
            int count = lines.size();
            for ( int i = 1; i <= count; i++ ) {
                attachBreakpoint( i );
            }
        }
    }
}
