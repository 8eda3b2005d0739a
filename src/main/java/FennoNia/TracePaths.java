package FennoNia;

import apoc.result.GraphResult;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.logging.Log;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class TracePaths {

    @Context
    public GraphDatabaseService db;

    @Context
    public Log log;

    @Procedure(mode = Mode.READ)
    @Description("Traces paths through a long multi-branch path from a single source node")
    public Stream<GraphResult> traceAllPathsFromNode(

            @Name("StartNode") Node startNode,
            @Name("RelTypeList") List<String> relTypeList,
            @Name("EndLabelName") String endNodeLabelName
    ) throws RuntimeException {


        // The counters and limits declared here are not read by the traversal below, apart from
        // traveLimit.
        final Long maxNodesReturned = 1L;
        //get stating time for logging
        Date dt = new Date();
        Long startTime = dt.getTime();
        //arraylist of relationships and nodes to return
        List<Node> returnNodes = new LinkedList<>();
        List<Relationship> returnRels = new LinkedList<>();
        //ArrayList of nodes to process
        List<Long> myArrayList = new LinkedList<>();
        List<Integer> myArrayDepth = new LinkedList<>();
        //counters and stuff
        Integer myLoopCounter = 0;
        // Nodes queued deeper than this are not expanded. The start node sits at depth 0.
        Integer traveLimit = 999;
        //each relationship is followed to its start node
        Boolean followStartNode = true;

        //make a copy of the original startNode
        Node oldStartNode = startNode;
        //add the startNode label to the nodes to return
        returnNodes.add(oldStartNode);
        //prepare the nodeArray for path effected (pending) detection
        myArrayList.add(oldStartNode.getId());
        myArrayDepth.add(0);
        RelationshipType myRelType = null;
        Relationship myRel = null;
        Node curMyNode = null;
        // for the progression through the arraylist/nodes
        Integer myArrayPos = 0;
        Integer myCurDepth = myArrayDepth.get(myArrayPos);

        Label checkLabel = Label.label(endNodeLabelName);

        //process array nodes
        //use "until no more nodes to process"

        while (myArrayPos < myArrayList.size() && myCurDepth <= traveLimit) {
            // returnNodes, myArrayList and myArrayDepth are appended together, so one index gives
            // a node, its id and its depth.
            Node tempNode = returnNodes.get(myArrayPos);
            //we don't want to get the rels for the last nodes - only the first
            if (myArrayPos == 0 || (myArrayPos > 0 && !tempNode.hasLabel(checkLabel)) ) {

                //loop through each reltype in the list
                for (String myRelTypeStr : relTypeList) {
                    //set the current RelType
                    myRelType = RelationshipType.withName(myRelTypeStr);
                    //does the currentNode have the necessary Relationships
                    if (tempNode.hasRelationship(Direction.INCOMING, myRelType)) {
                        //loop through the needed relationships
                        for (Relationship curRel : tempNode.getRelationships(Direction.INCOMING, myRelType)) {
                            //put the relationship into the returnRels
                            returnRels.add(curRel);
                            Node startMyNode;
                            //and its depthchecks rel for startNode depthchecks
                            if (followStartNode) {
                                startMyNode = curRel.getStartNode();
                            } else {
                                startMyNode = curRel.getEndNode();
                            }

                            Long curEndNodeStr = startMyNode.getId();
                            //check if the curEndNodeStr is already in the arraylist
                            if (!myArrayList.contains(curEndNodeStr)) {
                                //not in the arraylist
                                //put curEndNodeStr into the arraylist for processing
                                returnNodes.add(startMyNode);
                                //record the current node
                                myArrayList.add(curEndNodeStr);
                                //and the current depth.
                                myArrayDepth.add(myCurDepth + 1);
                            }
                        }//end loop through rels for this node
                    }
                }  //end loop through reltypes
            }//end if this node not labeled endLabel
            //next node pls
            //check if myArrayPos = myArrayList.size()
            myArrayPos++;
            // The depth is only read when another entry exists. At the end of the queue the old
            // depth stays and the size test ends the loop.
            if (myArrayPos < myArrayList.size()) {
                myCurDepth = myArrayDepth.get(myArrayPos);
            }
        }//end loop through nodes

       //get end time and report
        Date dtEnd = new Date();
        Long endTime = dtEnd.getTime();
        Long elapsedTime = endTime - startTime;
        log.info("traceAllPathsFromNode() StartNode: %s; elapsed time(ms): %s, nodes processed: %s", startNode, elapsedTime, returnNodes.size());
        // One GraphResult holds every visited node, starting with the start node, and every
        // relationship that was followed.
        return Stream.of(new GraphResult(returnNodes, returnRels));

    }

    /**
     * Breadth-first walk from startMyNode along one direction and type. It only admits nodes
     * listed in runNodeIds whose estimated completion is still the 1900 "unset" value. The returned
     * ids always begin with startMyNode's own id.
     */
    private ArrayList<Long> getDependents(Node startMyNode, Direction dirArgFrom, RelationshipType myRelType, String estCompletePropName, List<Long> runNodeIds, Integer travelLimit, Boolean markDependByComplete) throws RuntimeException {
        //arraylist of relationships and nodes to return
        Integer curArrayListSize = travelLimit * 100;
        ArrayList<Node> returnNodes = new ArrayList(curArrayListSize);
        ArrayList<Long> returnDepends = new ArrayList(curArrayListSize);
        ArrayList<Integer> myArrayDepth = new ArrayList(curArrayListSize);
        //ArrayList of nodes to process
        Long ArrayListEmptyMarker = 0L;
        Long ArrayListIsCompleteMarker = 0L;
        // Depth starts at 1 here, not 0, so travelLimit counts the start node as the first level.
        Integer myCurDepth = 1;
        //add the startNode label to the nodes to return
        returnNodes.add(startMyNode);
        //prepare the nodeArray for path effected (pending) detection
        returnDepends.add(startMyNode.getId());
        myArrayDepth.add(1);
        // for the progression through the arraylist/nodes
        Integer myArrayPos = 0;
        Node oldStartNode = startMyNode;


        //current best guess at estComplete
        Long maxRuntime = ArrayListEmptyMarker;
        Node curMyNode = null;
        ZonedDateTime time0AsDT = ZonedDateTime.parse("1900-01-01T00:00:00+00:00");
        ZonedDateTime myMaxEst = null;
        //process array nodes
        //use "until no more nodes to process"

       //build ArrayList
        while (myArrayPos < returnDepends.size() &&  myCurDepth <= travelLimit) {
            Node myCurrentNode = returnNodes.get(myArrayPos);
            // The property must hold a ZonedDateTime or the cast fails. A missing property reads
            // as 1900-01-01, which means "not yet estimated".
            ZonedDateTime myEstComplete = (ZonedDateTime) myCurrentNode.getProperty(estCompletePropName, time0AsDT);
            // Only unestimated nodes are expanded, so the walk stops at nodes that already have an
            // estimate.
            if (myEstComplete.getYear() == 1900) {
                if (myCurrentNode.hasRelationship(dirArgFrom, myRelType)) {
                    //loop through the needed relationships
                    for (Relationship curRel : myCurrentNode.getRelationships(dirArgFrom, myRelType)) {
                        Node curEndNode;
                        //and its depthchecks rel for startNode depthchecks
                        if (dirArgFrom == Direction.OUTGOING) {
                            curEndNode = curRel.getEndNode();
                        } else {
                            curEndNode = curRel.getStartNode();
                        }

                        Long curEndNodeStr = curEndNode.getId();
                        ZonedDateTime myComplete = (ZonedDateTime) curEndNode.getProperty(estCompletePropName, time0AsDT);

                        //only dependents within the run that are not yet estimated
                        if (runNodeIds.contains(curEndNodeStr) && !returnDepends.contains(curEndNodeStr) && myComplete.getYear() == 1900) {
                            //put curEndNodeStr into the arraylist for processing
                            returnNodes.add(curEndNode);
                            //record the current node
                            returnDepends.add(curEndNodeStr);
                            //and the current depth.
                            myArrayDepth.add(myCurDepth + 1);
                        }
                    }//end loop through rels for this node
                }
            }
            //next node pls
            //check if myArrayPos = myArrayList.size()
            myArrayPos++;
            if (myArrayPos < returnDepends.size()) {
                myCurDepth = myArrayDepth.get(myArrayPos);
            }
        }//end loop through nodes

        return returnDepends;
    }

    @Procedure(mode = Mode.WRITE)
    @Description("Updates all job ETA's along all the paths")
    public Stream<GraphResult> updateETAonAllPaths(

            @Name("StartNode") Node startMyNode,
            @Name("RelTypeList") List<String> relTypeList,
            @Name("RelDirection") String RelDirectionS,
            @Name("EndLabelName") String endNodeLabelName,
            @Name("estStartTimePropName") String estStartTimePropName,
            @Name("StartTimePropName") String StartTimePropName,
            @Name("RuntimePropName") String RuntimePropName,
            @Name("estCompleteTimePropName") String estCompleteTimePropName,
            @Name("CompleteTimePropName") String CompleteTimePropName,
            @Name("CyclicCheckDepth") Long cyclicCheckDepth,
            @Name("CyclicFuzzyDepth") Long cyclicFuzzyDepth
    ) throws RuntimeException {



        //current best guess at estComplete
        Long maxRuntime = 0L;
        //nodes that were forced through when no progress could be made
        List<Long> forcedNodes = new LinkedList<>();
        //get stating time for logging
        Date dt = new Date();
        Long startTime = dt.getTime();
        ZonedDateTime curTime = ZonedDateTime.now();

        //arraylist of relationships and nodes to return
        List<Node> returnNodes = new LinkedList<>();
        List<Node> pendingNodes = new LinkedList<>();

        List<Relationship> returnRels = new LinkedList<>();
        //ArrayList of nodes to process
        List<Long> myArrayList = new LinkedList<>();
        List<Integer> myArrayDepth = new LinkedList<>();
        //counters and stuff
        Integer myLoopCounter = 0;
        Integer traveLimit = 999;
        // Both depth arguments are cut to int.
        Integer cyclicDepth = cyclicCheckDepth.intValue();
        Integer cyclicFuzzy = cyclicFuzzyDepth.intValue();
        //relationships are followed INCOMING, to their start node, unless OUTGOING is asked
        Direction dirArgFrom = Direction.INCOMING;
        Boolean followStartNode = true;
        //calculate arg direction
        if (RelDirectionS.equalsIgnoreCase("OUTGOING")) {
            dirArgFrom = Direction.OUTGOING;
            followStartNode = false;
        }
        //make a copy of the original startNode
        Node oldStartNode = startMyNode;
        //add the startNode label to the nodes to return
        returnNodes.add(oldStartNode);
        pendingNodes.add(oldStartNode);
        //prepare the nodeArray for path effected (pending) detection
        ZonedDateTime time0AsDT = ZonedDateTime.parse("1900-01-01T00:00:00+00:00");
        myArrayList.add(oldStartNode.getId());
        myArrayDepth.add(0);
        RelationshipType myRelType = null;
        Relationship myRel = null;
        Node curMyNode = null;
        ZonedDateTime myMaxEst = null;
        //set cur runtime
        Long curStartNodeRuntime = ((Number) oldStartNode.getProperty(RuntimePropName, 0L)).longValue();
        // for the progression through the arraylist/nodes
        Integer myArrayPos = 0;
        Integer myCurDepth = myArrayDepth.get(myArrayPos);
        Label checkLabel = Label.label(endNodeLabelName);

        //create arraylist of dependant nodes

        while (myArrayPos < myArrayList.size() && myCurDepth <= traveLimit) {
            Node myCurrentNode = returnNodes.get(myArrayPos);
            Long tempNodeRuntime = ((Number) myCurrentNode.getProperty(RuntimePropName, 0L)).longValue();

            //build nodes to process array
            if (myArrayPos > 0) {
                //reset the estimates so they get recalculated
                myCurrentNode.setProperty(estStartTimePropName, time0AsDT);
                // The estimated completion is only overwritten when present, so a node without one
                // stays without one. Actual start and completion times are kept.
                if (myCurrentNode.hasProperty(estCompleteTimePropName)){
                    //only overwrite complete if it
                    //already exists.   not all calcs have completes..
                    myCurrentNode.setProperty(estCompleteTimePropName, time0AsDT);
                }


            }
            //we don't want to get the rels for the last nodes - only the first
            if (myArrayPos == 0 || (myArrayPos > 0 && !myCurrentNode.hasLabel(checkLabel)) ) {

                //loop through each reltype in the list
                for (String myRelTypeStr : relTypeList) {
                    //set the current RelType
                    myRelType = RelationshipType.withName(myRelTypeStr);
                    //does the currentNode have the necessary Relationships
                    if (myCurrentNode.hasRelationship(dirArgFrom, myRelType)) {
                        //loop through the needed relationships
                        for (Relationship curRel : myCurrentNode.getRelationships(dirArgFrom, myRelType)) {
                            //put the relationship into the returnRels
                            returnRels.add(curRel);
                            //and update the rels runtime to the current node runtime
                            curRel.setProperty(RuntimePropName, tempNodeRuntime);
                            Node startRelNode;
                            //and its depthchecks rel for startNode depthchecks
                            if (followStartNode) {
                                startRelNode = curRel.getStartNode();
                            } else {
                                startRelNode = curRel.getEndNode();
                            }

                            Long curEndNodeStr = startRelNode.getId();
                            //check if the curEndNodeStr is already in the arraylist
                            if (!myArrayList.contains(curEndNodeStr)) {
                                //not in the arraylist
                                //put curEndNodeStr into the arraylist for processing
                                returnNodes.add(startRelNode);
                                // pendingNodes receives the same nodes as returnNodes, in the same
                                // order, and becomes the work list for the estimation phase.
                                pendingNodes.add(startRelNode);
                                //record the current node
                                myArrayList.add(curEndNodeStr);
                                //and the current depth.
                                myArrayDepth.add(myCurDepth + 1);
                            }
                        }//end loop through rels for this node
                    }
                }  //end loop through reltypes
            }//end if this node not labeled endLabel
            //next node pls
            //check if myArrayPos = myArrayList.size()
            myArrayPos++;
            if (myArrayPos < myArrayList.size()) {
                myCurDepth = myArrayDepth.get(myArrayPos);
            }
        }//end loop through nodes
        // The result is built before estimation. It holds the same node entities, so the estimates
        // written later apply to the returned nodes too.
        GraphResult myResults  = new GraphResult(returnNodes, returnRels);

        //remove first line from last list.
        Node procNode = pendingNodes.get(0);
        pendingNodes.remove(0);

        ZonedDateTime myMinEstComplete = (ZonedDateTime) procNode.getProperty(estStartTimePropName, time0AsDT);

        ZonedDateTime myPreMinDT = (ZonedDateTime) procNode.getProperty(StartTimePropName, time0AsDT);
        if (myPreMinDT.isBefore(myMinEstComplete)) {
            myPreMinDT = myMinEstComplete;
        }

        // For example, a start of 10:00 and a runtime of 90 give 11:30. This is only used when no
        // actual completion is stored.
        ZonedDateTime myMinCompleteEstComplete = myPreMinDT.plusMinutes(((Number) procNode.getProperty(RuntimePropName, 0L)).longValue());
        ZonedDateTime myMinComplete = (ZonedDateTime) procNode.getProperty(CompleteTimePropName, time0AsDT);
        if (myMinComplete.getYear() == 1900) {
            myMinComplete = myMinCompleteEstComplete;
        }

        // Dependencies are looked up in the reverse of the traversal direction, pointing back
        // towards the nodes that came first.
        Direction myRevDirection = Direction.OUTGOING;
        Boolean myRevEndOrStart = true;
        if (!followStartNode) {
            myRevDirection = Direction.INCOMING;
            myRevEndOrStart = false;
        }

        //position in the pending nodes list
        Integer pendingPos = 0;
        //number of nodes skipped since the last estimate
        Integer recalcCnt = 0;
        Integer recursionLimit = 500;
        Long allreadyProcessed = 0L;
        Long lastNodeId = procNode.getId();
        //set when a pass has estimated at least one node
        Boolean madeProgress = true;
        //use the depth based cyclic check instead of the dependents lookup
        Boolean useFuzzyCheck = true;
        int myRnds = 0;
        // When a full pass ends with this size unchanged, no node was estimated in that pass.
        int lastPendingSize = pendingNodes.size();
        Boolean allowRetry = true;
        List<Long> completedNodes = new LinkedList<>();
        //cached dependents per node, indexed like inArrayList
        ArrayList<ArrayList<Long>> myDependents = new ArrayList<>(lastPendingSize);
        ArrayList<Long> myDependCheck = new ArrayList<>(cyclicDepth * 100);
        int curArrayPos = 0;
        List<String> inArrayList = new LinkedList<>();

        //keep estimating until every pending node has an ETA
        while (!pendingNodes.isEmpty()) {
            // On the first stall the cheap depth check is swapped for the exact dependents check
            // and the pass restarts. If both checks are already off when the loop stalls again, it
            // stops and leaves the remaining nodes unestimated.
            if (!madeProgress) {
                //no progress on the last pass, stop unless a retry is still possible
                if (!allowRetry & !useFuzzyCheck) {
                    break;
                }
                if (useFuzzyCheck) {
                    allowRetry = false;
                    useFuzzyCheck = false;
                    madeProgress = true;
                    pendingPos = 0;
                    myRnds++;
                    lastNodeId = -1L;
                    recalcCnt = 0;
                    // The first still-pending node is recorded as forced and is passed to
                    // getDependents as its flag argument.
                    forcedNodes.add(pendingNodes.get(0).getId());
                } else {
                    allowRetry = false;
                    useFuzzyCheck = false;
                    madeProgress = true;
                    pendingPos = 0;
                    myRnds++;
                    lastNodeId = -1L;
                    recalcCnt = 0;
                    forcedNodes.add(pendingNodes.get(0).getId());
                }
            }
            //end of the pending list, start a new pass
            if (pendingPos >= pendingNodes.size()) {
                pendingPos = 0;
                myRnds++;
                lastNodeId = -1L;
                recalcCnt = 0;
                if (lastPendingSize == pendingNodes.size()) {
                    madeProgress = false;
                } else {
                    lastPendingSize = pendingNodes.size();
                }
            }
            Node pendNode = pendingNodes.get(pendingPos);
            Long pendNodeId = pendNode.getId();
            // Picking the same node twice in a row ends the loop. A restart sets lastNodeId to -1,
            // which no node id takes.
            if (pendNodeId.equals(lastNodeId)) {
                break;
            }
            ZonedDateTime maxDepStart = time0AsDT;
            ZonedDateTime maxDepComplete = time0AsDT;
            Boolean allDepsStarted = true;
            for (String myRelTypeStr : relTypeList) {
                RelationshipType myThisRelType = RelationshipType.withName(myRelTypeStr);
                if (pendNode.hasRelationship(myRevDirection, myThisRelType)) {
                    for (Relationship depRel : pendNode.getRelationships(myRevDirection, myThisRelType)) {
                        Boolean ignoreDep = false;
                        Node depNode;
                        if (myRevEndOrStart) {
                            depNode = depRel.getEndNode();
                        } else {
                            depNode = depRel.getStartNode();
                        }
                        Long depNodeId = depNode.getId();
                        Boolean depInRun = myArrayList.contains(depNodeId);
                        ZonedDateTime depEstStart = (ZonedDateTime) depNode.getProperty(estStartTimePropName, time0AsDT);
                        //self reference
                        if (depNodeId.equals(pendNodeId) && depEstStart.getYear() == 1900) {
                            ignoreDep = true;
                        }
                        //direct cycle back to the pending node
                        if (depInRun && depEstStart.getYear() == 1900 && !ignoreDep
                                && depNode.hasRelationship(myRevDirection, myThisRelType)) {
                            for (Relationship backRel : depNode.getRelationships(myRevDirection, myThisRelType)) {
                                Node backNode;
                                if (myRevEndOrStart) {
                                    backNode = backRel.getEndNode();
                                } else {
                                    backNode = backRel.getStartNode();
                                }
                                if (pendNodeId.equals(backNode.getId())) {
                                    ignoreDep = true;
                                    break;
                                }
                            }
                        }
                        //depth based cyclic guess
                        if (useFuzzyCheck && depInRun && depEstStart.getYear() == 1900 && !ignoreDep) {
                            Integer depDepth = myArrayDepth.get(myArrayList.indexOf(depNodeId));
                            // A dependency that lies more than cyclicFuzzy levels deeper than the
                            // pending node is taken to close a cycle. For example, pending at
                            // depth 2 with fuzzy 3 ignores dependencies at depth 6 or more.
                            if (myArrayDepth.get(myArrayList.indexOf(pendNodeId)) + cyclicFuzzy < depDepth) {
                                ignoreDep = true;
                            }
                        }
                        //dependents based cyclic check
                        if (!useFuzzyCheck && depInRun && depEstStart.getYear() == 1900 && !ignoreDep) {
                            // The exact check asks whether the pending node is reachable, through
                            // unestimated run nodes, from the dependency. If it is, waiting on
                            // that dependency would never end. Results are cached per dependency
                            // id and type until the next estimate is written.
                            String depKey = depNodeId + ":" + myRelTypeStr;
                            int indexOf = inArrayList.indexOf(depKey);
                            ArrayList<Long> curDependents;
                            if (indexOf < 0) {
                                curDependents = getDependents(depNode, myRevDirection, myThisRelType, estCompleteTimePropName,
                                        myArrayList, cyclicDepth, forcedNodes.contains(pendNodeId));
                                myDependents.add(curDependents);
                                inArrayList.add(depKey);
                                int myDependPos = curArrayPos;
                                // curArrayPos tracks the size of myDependents, so this reads back
                                // the list just added.
                                if (myDependents.get(myDependPos).isEmpty()) {
                                    log.info("updateETAonAllPaths():getDependents.build ....***FAILED TO SET ARRAY***: myDependents.size(): %s; inArrayList.size(): %s; myArrayPos: %s; curArrayPos: %s; curDependents: %s",
                                            myDependents.size(), inArrayList.size(), myDependPos, curArrayPos, curDependents);
                                }
                                curArrayPos++;
                            } else {
                                curDependents = myDependents.get(indexOf);
                            }
                            ignoreDep = curDependents.contains(pendNodeId);
                        }
                        // Dependencies outside the traversed run are never waited on.
                        if (depInRun && !ignoreDep) {
                            Boolean depComplete = false;
                            ZonedDateTime depStart = (ZonedDateTime) depNode.getProperty(StartTimePropName, time0AsDT);
                            // An actual start time takes precedence, with the estimated start used
                            // as the fallback.
                            if (depStart.getYear() == 1900) {
                                depStart = depEstStart;
                            }
                            if (depStart.isAfter(maxDepStart)) {
                                maxDepStart = depStart;
                            }
                            // One unstarted dependency blocks this node for the whole pass.
                            if (depStart.getYear() == 1900) {
                                //dependency has no start yet
                                allDepsStarted = false;
                            } else {
                                ZonedDateTime depEstComplete = depStart.plusMinutes(((Number) depNode.getProperty(RuntimePropName, 0L)).longValue());
                                ZonedDateTime depCompleteTime = (ZonedDateTime) depNode.getProperty(CompleteTimePropName, time0AsDT);
                                if (depCompleteTime.getYear() == 1900) {
                                    depCompleteTime = depEstComplete;
                                }
                                if (depCompleteTime.isAfter(maxDepComplete)) {
                                    maxDepComplete = depCompleteTime;
                                }
                            }
                        }
                    }
                }
            }
            // The node is only estimated when every counted dependency has started and at least
            // one gives a real completion time. A pending node with no counted dependencies
            // therefore never qualifies.
            if (allDepsStarted && maxDepComplete.getYear() > 1900) {
                //all dependencies known, set this node's estimates
                ZonedDateTime curStart = (ZonedDateTime) pendNode.getProperty(StartTimePropName, time0AsDT);
                // An existing actual start is kept. Otherwise the latest dependency completion
                // becomes the estimated start.
                if (curStart.getYear() == 1900) {
                    curStart = maxDepComplete;
                    pendNode.setProperty(estStartTimePropName, curStart);
                }
                ZonedDateTime curEstComplete = curStart.plusMinutes(((Number) pendNode.getProperty(RuntimePropName, 0L)).longValue());
                // The estimated completion is written only when no actual completion exists.
                if (((ZonedDateTime) pendNode.getProperty(CompleteTimePropName, time0AsDT)).getYear() == 1900) {
                    pendNode.setProperty(estCompleteTimePropName, curEstComplete);
                }
                completedNodes.add(pendNodeId);
                // Removing the node shifts the next one into pendingPos, so the position is not
                // advanced.
                pendingNodes.remove(pendingPos.intValue());
                recalcCnt = 0;
                allreadyProcessed++;
                madeProgress = true;
                recursionLimit = 500;
                // After any success the fuzzy check is turned back on, the skip limit is reset and the
                // cached dependents are dropped.
                useFuzzyCheck = true;
                myDependents.clear();
                inArrayList.clear();
                curArrayPos = 0;
            } else {
                //not ready yet, try the next pending node
                recalcCnt++;
                pendingPos++;
                // After more than recursionLimit skips in a row, the scan restarts from the front.
                // Each such restart raises the limit by another 500.
                if (recalcCnt > recursionLimit) {
                    pendingPos = 0;
                    recalcCnt = 0;
                    lastNodeId = -1L;
                    madeProgress = true;
                    recursionLimit = recursionLimit + 500;
                }
            }
            // This is recorded for the repeat check at the top of the loop.
            lastNodeId = pendNodeId;
        }

        //get end time and report
        Date dtEnd = new Date();
        Long elapsedTime = dtEnd.getTime() - startTime;
        // The count reported is the number of nodes that received estimates, not the number of
        // nodes traversed.
        log.info("updateETAonAllPaths() StartNode: %s; elapsed time(ms): %s, nodes processed: %s", startMyNode, elapsedTime, allreadyProcessed);
        return Stream.of(myResults);
    }
}
