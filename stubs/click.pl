#!/usr/bin/perl
# Stand-in for CLICK ("click.exe"), the outside expression clustering program, which is not part of
# this project. It groups rows greedily by Pearson correlation instead of CLICK's graph cuts; meant
# for small matrices.
#
# ClickAlgo (edu.mitetix.compbio.algorithm) runs `<baseDir>click.exe <baseDir>clickParams.txt`
# (link this file there under that name). The parameters file holds keyword lines, each followed by
# its value on the next line: DATA_TYPE (FP), INPUT_FILES_PREFIX, OUTPUT_FILE_PREFIX,
# SIMILARITY_TYPE (CORRELATION) and, optionally, HOMOGENEITY (0..1; 0.5 when not given).
# Input, <INPUT_FILES_PREFIX>.orig: a line "probes conditions", then id<TAB>name<TAB>values (an empty
# or non-numeric value is missing; correlations use the conditions both rows have).
# Rows are taken in file order; a row joins the cluster whose rows it correlates best with on
# average when that mean correlation is at or above the homogeneity (so every cluster's mean
# pairwise correlation stays at or above it too), or else starts a new cluster. Clusters of two or
# more rows are numbered from 1, largest first; the rest are unassigned.
# Output, <OUTPUT_FILE_PREFIX>.res.sol: one line "id<TAB>cluster" per row, cluster 0 = unassigned.
# Exit 0 on success; on failure a message goes to stderr and the exit status is 1.
use strict;
use warnings;

sub fail { print STDERR "click stand-in: $_[0]\n"; exit 1; }
fail("usage: click.exe <params file>") unless @ARGV == 1;
open(my $in, '<', $ARGV[0]) or fail("cannot read $ARGV[0]");
my @p = map { s/^\s+|\s+$//gr } <$in>;
close($in);
my %p;
for (my $i = 0; $i < $#p; $i++) { $p{$p[$i]} = $p[$i + 1] if $p[$i] =~ /^[A-Z_]+$/; }
my $h = $p{HOMOGENEITY} // 0.5;
fail("no INPUT_FILES_PREFIX or OUTPUT_FILE_PREFIX") unless defined $p{INPUT_FILES_PREFIX} && defined $p{OUTPUT_FILE_PREFIX};

open($in, '<', "$p{INPUT_FILES_PREFIX}.orig") or fail("cannot read $p{INPUT_FILES_PREFIX}.orig");
<$in>;
my (@id, @row);
while (<$in>) {
	s/[\r\n]+$//;
	next unless /\S/;
	my ($id, undef, @v) = split /\t/, $_, -1;
	push @id, $id;
	push @row, [map { /^\s*-?(\d+\.?\d*|\.\d+)([eE][-+]?\d+)?\s*$/ ? $_ + 0 : undef } @v];
}
close($in);

sub corr {
	my ($x, $y) = @_;
	my ($n, $sx, $sy, $sxx, $syy, $sxy) = (0) x 6;
	for my $j (0 .. $#$x) {
		next unless defined $x->[$j] && defined $y->[$j];
		$n++; $sx += $x->[$j]; $sy += $y->[$j];
		$sxx += $x->[$j] ** 2; $syy += $y->[$j] ** 2; $sxy += $x->[$j] * $y->[$j];
	}
	return 0 if $n < 2;
	my $vx = $sxx - $sx * $sx / $n;
	my $vy = $syy - $sy * $sy / $n;
	return $vx > 0 && $vy > 0 ? ($sxy - $sx * $sy / $n) / sqrt($vx * $vy) : 0;
}

# each cluster is a list of rows
my @clusters;
for my $r (0 .. $#row) {
	my ($best, $bestMean);
	for my $c (@clusters) {
		my $sum = 0;
		$sum += corr($row[$r], $row[$_]) for @$c;
		($best, $bestMean) = ($c, $sum / @$c) if !defined $best || $sum / @$c > $bestMean;
	}
	if (defined $best && $bestMean >= $h) {
		push @$best, $r;
	} else {
		push @clusters, [$r];
	}
}
my @cluster = (0) x @row;
my $count = 0;
for my $c (sort { @$b <=> @$a || $a->[0] <=> $b->[0] } grep { @$_ > 1 } @clusters) {
	$count++;
	$cluster[$_] = $count for @$c;
}
open(my $out, '>', "$p{OUTPUT_FILE_PREFIX}.res.sol") or fail("cannot write $p{OUTPUT_FILE_PREFIX}.res.sol");
print $out "$id[$_]\t$cluster[$_]\n" for 0 .. $#id;
close($out);
print "click stand-in: " . scalar(@id) . " rows in $count clusters, " . scalar(grep { !$_ } @cluster) . " unassigned (homogeneity $h)\n";
exit 0;
